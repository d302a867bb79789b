/*
 * Deletes the given file and returns whether it was deleted, or null when there is no file.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import java.io.File

internal fun deleteSavedFile(file: File?): Boolean? = file?.delete()
