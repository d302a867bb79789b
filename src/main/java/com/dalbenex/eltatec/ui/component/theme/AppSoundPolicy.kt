/*
 * Reports whether the global ringer mode setting is anything other than normal.
 */
package com.dalbenex.eltatec.ui.component.theme

import android.content.Context
import android.media.AudioManager
import android.provider.Settings

object AppSoundPolicy {
    fun isRingerNotNormal(context: Context): Boolean {
        val mode = try {
            Settings.Global.getInt(context.contentResolver, Settings.Global.MODE_RINGER)
        } catch (_: Throwable) {
            null
        }
        return mode != null && mode != AudioManager.RINGER_MODE_NORMAL
    }
}
