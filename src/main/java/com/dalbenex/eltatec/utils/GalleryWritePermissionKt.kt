/*
 * Suspends until the legacy permission to write external storage is available, asking the user
 * through a one-off activity-result registration when needed. On Android 10 and later, or when the
 * permission is already granted, it returns at once. Otherwise the context must be a
 * ComponentActivity. A uniquely keyed launcher is registered and launched, then unregistered on
 * result, cancellation or failure. A refusal throws GalleryWritePermissionDeniedException.
 */
package com.dalbenex.eltatec.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun requireGalleryWritePermission(context: Context) {
    // The check and the registry calls run on the main thread, and immediate skips a redispatch
    // when the caller is already there.
    withContext(Dispatchers.Main.immediate) {
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            return@withContext
        }

        val activity = context as? ComponentActivity
            ?: throw IOException("Gallery permission requires an activity")
        val granted = suspendCancellableCoroutine<Boolean> { continuation ->
            var launcher: ActivityResultLauncher<String>? = null
            try {
                // A random key per request keeps repeated or overlapping requests from sharing one
                // registry entry.
                launcher = activity.activityResultRegistry
                    .register(
                        "gallery-export-${UUID.randomUUID()}",
                        ActivityResultContracts.RequestPermission()
                    ) { isGranted ->
                        launcher?.unregister()
                        // The guard stops a cancelled continuation from being resumed a second
                        // time.
                        if (continuation.isActive) {
                            continuation.resume(isGranted)
                        }
                    }
                continuation.invokeOnCancellation {
                    // Cancellation can fire on another thread, so unregistering is posted to the
                    // UI thread.
                    activity.runOnUiThread { launcher?.unregister() }
                }
                launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            } catch (error: Exception) {
                // If registering or launching throws, the launcher is removed and the caller gets
                // the error.
                launcher?.unregister()
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }
        }

        if (!granted) {
            throw GalleryWritePermissionDeniedException()
        }
    }
}
