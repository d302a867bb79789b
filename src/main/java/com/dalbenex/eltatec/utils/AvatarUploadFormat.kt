package com.dalbenex.eltatec.utils

/**
 * Formats an avatar can be uploaded in, with their file extension and MIME type.
 */
enum class AvatarUploadFormat(val extension: String, val mimeType: String) {
    HEIC("heic", "image/heic"),
    /**
     * JPEG uses the "jpg" extension.
     */
    JPEG("jpg", "image/jpeg"),
}
