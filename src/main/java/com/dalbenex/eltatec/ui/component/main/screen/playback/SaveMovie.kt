/*
 * Copies a finished movie file into the shared Movies/EltaTec collection and makes it visible.
 * Before Android Q it writes into the public directory and asks the media scanner to index the
 * copy. From Q on it inserts a pending media store row, streams the file into it and then clears
 * the pending flag. In both paths the publish step runs on the main dispatcher after the copy. A
 * published flag lets the finally block remove the partial output when the copy, a cancellation or
 * the ownership check fails.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream

internal suspend fun saveMovie(
    context: Context,
    file: File,
    ownsAccount: () -> Boolean,
) {
    // The name comes from the current time, e.g. EltaTec-1700000000000.mp4.
    val name = "EltaTec-${System.currentTimeMillis()}.mp4"
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        val directory = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
            "EltaTec",
        )
        // The directory is created only if it is missing. A failed mkdirs stops the save before
        // any output file exists.
        if (!directory.exists() && !directory.mkdirs()) throw IOException("Cannot create movie directory")
        val output = File(directory, name)
        var published = false
        try {
            FileOutputStream(output).use { target -> copyStream(file, target) }
            // Main.immediate runs the block at once when the caller is already on the main thread.
            withContext(Dispatchers.Main.immediate) {
                scanSavedMovie(ownsAccount, context, output)
                // This is reached only after the owner check in scanSavedMovie passes, so the
                // finally block keeps the copy.
                published = true
            }
        } finally {
            if (!published) output.delete()
        }
    } else {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            put(
                MediaStore.MediaColumns.RELATIVE_PATH,
                "${Environment.DIRECTORY_MOVIES}/EltaTec",
            )
            // While IS_PENDING is 1, the row stays hidden until publishVideo sets it to 0.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Cannot create video")
        var published = false
        try {
            (resolver.openOutputStream(uri) ?: throw IOException("Cannot open video")).use { target ->
                copyStream(file, target)
            }
            withContext(Dispatchers.Main.immediate) {
                publishVideo(ownsAccount, resolver, uri)
                published = true
            }
        } finally {
            // Removes the unpublished row and its partly written content.
            if (!published) resolver.delete(uri, null, null)
        }
    }
}

/**
 * Copies the file in 256 KiB chunks and checks for cancellation before each read, so a long copy
 * stops promptly. The caller owns and closes target.
 */
private suspend fun copyStream(
    source: File,
    target: OutputStream,
) {
    source.inputStream().use { input ->
        val buffer = ByteArray(256 * 1024)
        while (true) {
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            // read returns -1 at the end of the stream. A return of 0 simply loops again.
            if (read < 0) break
            target.write(buffer, 0, read)
        }
    }
}
