/*
 * Saves a bitmap as a PNG image in the MediaStore images collection, working on the main thread.
 * The MediaStore steps are passed to writeExportImage as lambdas: create the row, open its stream,
 * encode on the IO dispatcher, publish, and discard. The caller's stillCurrent check and job
 * cancellation are tested before and after the permission step, and again through
 * checkCancellation.
 */
package com.dalbenex.eltatec.utils

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object ScreenshotUtils {
    suspend fun saveBitmapToGallery(
        context: Context,
        bitmap: Bitmap,
        stillCurrent: () -> Boolean,
        fileName: String = "square_${System.currentTimeMillis()}.png"
    ): Unit = withContext(Dispatchers.Main.immediate) {
        // The outer job's context is captured so that the encode lambda, which runs under
        // Dispatchers.IO, still checks this job.
        val jobContext = coroutineContext
        jobContext.ensureActive()
        // check throws IllegalStateException when stillCurrent returns false, so a stale request
        // stops before any row is inserted.
        check(stillCurrent())
        requireGalleryWritePermission(context)
        jobContext.ensureActive()
        check(stillCurrent())

        val resolver = context.contentResolver
        val contentValues = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "image/png")
            put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis())
            // On Q and later the image goes under Pictures/EltaTec and is marked pending; publish
            // clears that flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/EltaTec")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
        }

        writeExportImage(
            create = {
                resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            },
            openStream = { resolver.openOutputStream(it) },
            encode = { stream ->
                withContext(Dispatchers.IO) {
                    encode(bitmap, stream) { jobContext.ensureActive() }
                    true
                }
            },
            publish = {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val updateValues = ContentValues().apply {
                        put(MediaStore.Images.Media.IS_PENDING, 0)
                    }
                    // Publishing counts as done only if at least one row was updated; before Q
                    // there is no flag to clear, so it returns true.
                    resolver.update(it, updateValues, null, null) > 0
                } else true
            },
            discard = { resolver.delete(it, null, null) },
            checkCancellation = {
                jobContext.ensureActive()
                stillCurrent()
            }
        )
    }
}
