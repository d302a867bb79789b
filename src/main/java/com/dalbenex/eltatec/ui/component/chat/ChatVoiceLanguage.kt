/*
 * Saves one language tag string in private shared preferences and reads it back, so the chosen
 * language outlives the process.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context

/** The persisted chosen recording/transcription language. */
object ChatVoiceLanguage {
    private const val PREFS = "voice_transcription"
    private const val KEY = "voiceRecordingLanguage"
    fun saveVoiceLanguage(context: Context, tag: String) {
        // Any exception is swallowed, so a failed save is silently dropped.
        runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
        }
    }
    /**
     * Returns null when no tag was saved or the read throws.
     */
    fun loadVoiceLanguage(context: Context): String? =
        runCatching { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) }.getOrNull()
}
