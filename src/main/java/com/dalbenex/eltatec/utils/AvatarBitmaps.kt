package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File

/** Decodes an avatar image file in its own colour space; null when it cannot be decoded. */
fun decodeAvatarBitmap(file: File): Bitmap? = BitmapFactory.decodeFile(file.absolutePath)

/** The ICC profile of [bitmap]'s colour space, as the JPEG encoder writes it for a 1×1 template. */
fun iccProfileTag(bitmap: Bitmap): ByteArray {
    val template = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888, false, requireNotNull(bitmap.colorSpace))
    try {
        val bytes = ByteArrayOutputStream()
        check(template.compress(Bitmap.CompressFormat.JPEG, 100, bytes))
        return AvatarColorProfile.extractIccProfile(bytes.toByteArray())
    } finally {
        template.recycle()
    }
}

/** Whether [decoded] came back with the size and colour space of [source]. */
fun colorPreserved(source: Bitmap, decoded: Bitmap): Boolean =
    decoded.width == source.width && decoded.height == source.height && decoded.colorSpace == source.colorSpace
