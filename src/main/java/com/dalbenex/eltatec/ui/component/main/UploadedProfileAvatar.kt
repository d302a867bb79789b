/*
 * Groups an uploaded avatar's id, account code, URL and an optional bitmap.
 */
package com.dalbenex.eltatec.ui.component.main

import android.graphics.Bitmap

data class UploadedProfileAvatar(
    val id: String,
    val accountCode: String,
    val url: String,
    val image: Bitmap?
)
