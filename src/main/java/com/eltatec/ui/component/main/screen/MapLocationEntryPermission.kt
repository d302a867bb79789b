/*
 * Requests fine and coarse location permission through the activity-result launcher in two ways.
 * MapLocationEntryPermission asks by itself once the screen is visible, privacy is agreed and the
 * lifecycle is resumed. rememberActiveLocationRequest instead returns a callback that asks on
 * demand. When that result is not useful, it may raise a dialog showing a guidance GIF and a
 * button to app settings. Both hold the latest refresh through rememberUpdatedState, so a launcher
 * callback registered once calls the lambda from the latest composition, and both call it after
 * every result.
 */
package com.eltatec.ui.component.main.screen

import android.app.Activity
import android.content.ContextWrapper
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.bumptech.glide.integration.compose.ExperimentalGlideComposeApi
import com.bumptech.glide.integration.compose.GlideImage
import com.dalbenex.eltatec.utils.LocationCoordinator
import kotlinx.coroutines.flow.first

@Composable
internal fun MapLocationEntryPermission(
    visible: Boolean,
    privacyAgreed: Boolean,
    refresh: () -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val currentRefresh by rememberUpdatedState(refresh)
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            currentRefresh()
        }

    // Keyed on visible, privacyAgreed and lifecycle, so a change to any of them cancels a pending
    // wait and runs the check again, which can ask again.
    LaunchedEffect(visible, privacyAgreed, lifecycle) {
        if (!visible || !privacyAgreed) return@LaunchedEffect
        // Only ask once the screen is actually in the foreground.
        lifecycle.currentStateFlow.first { it.isAtLeast(Lifecycle.State.RESUMED) }
        // Checked after the wait, so a permission granted while the screen was paused does not
        // trigger another request.
        val useful = LocationCoordinator.hasLocationPermission(context)
        if (visible && privacyAgreed && !useful) {
            permissionLauncher.launch(
                arrayOf(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                ),
            )
        }
    }
}

@OptIn(ExperimentalGlideComposeApi::class)
@Composable
internal fun rememberActiveLocationRequest(
    enabled: Boolean = true,
    refresh: () -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // Keyed on context; yields null when the wrapper chain ends without an Activity, for example
    // with an application context.
    val activity = remember(context) {
        // Unwrap the context chain to find the hosting Activity, if any.
        var current = context
        while (current is ContextWrapper && current !is Activity) current = current.baseContext
        current as? Activity
    }
    val currentRefresh by rememberUpdatedState(refresh)
    // Read inside the launcher callback and the returned lambda, which therefore see the current
    // enabled value without being re-created.
    val currentEnabled by rememberUpdatedState(enabled)
    var needsGif by remember { mutableStateOf(false) }
    // Disabling clears a pending dialog; enabling again does not bring it back.
    LaunchedEffect(enabled) {
        if (!enabled) needsGif = false
    }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val useful = LocationCoordinator.isUsefulLocationPermissionResult(
            result = grants,
            appAlreadyGranted = LocationCoordinator.hasLocationPermission(context),
        )
        // The dialog flag is set only for a result that is not useful while still enabled; refresh
        // below runs for every result.
        if (!useful && currentEnabled) {
            needsGif = LocationCoordinator.shouldShowGifFallback(
                appAlreadyGranted = LocationCoordinator.hasLocationPermission(context),
                permissionResult = grants,
                canAskAgain = activity?.let { action ->
                    LocationCoordinator.canAskForLocationAgain(grants, action::shouldShowRequestPermissionRationale)
                } ?: false,
            )
        }
        currentRefresh()
    }
    // Testing enabled here hides the dialog in the same composition that disables it, before the
    // effect above resets the flag.
    if (needsGif && enabled) {
        AlertDialog(
            onDismissRequest = { needsGif = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        LocationCoordinator.openAppSettings(context)
                        needsGif = false
                    },
                ) { Text("설정으로 이동") }
            },
            dismissButton = {
                TextButton(onClick = { needsGif = false }) { Text("취소") }
            },
            title = { Text(LocationCoordinator.GUIDANCE_TITLE) },
            text = {
                GlideImage(
                    model = LocationCoordinator.PERMISSION_FALLBACK_GIF_URL,
                    contentDescription = LocationCoordinator.GUIDANCE_TITLE,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 360.dp),
                )
            },
        )
    }

    // A new lambda is returned on each composition; calling it does nothing while disabled.
    return {
        if (currentEnabled) {
            launcher.launch(
                arrayOf(
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.ACCESS_COARSE_LOCATION",
                ),
            )
        }
    }
}
