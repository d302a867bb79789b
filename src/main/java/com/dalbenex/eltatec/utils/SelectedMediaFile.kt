/*
 * Pairs a cached copy of a picked item with its reported MIME type.
 */
package com.dalbenex.eltatec.utils

import java.io.File

data class SelectedMediaFile(val file: File, val mimeType: String?)
