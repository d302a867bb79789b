/*
 * Bundles an optional speech engine, an optional install intent, a set of language codes and a
 * precomputed speech data state, and derives the guide state from them. The companion's
 * checkAvailability maps the engine's answer for a locale to Ready, Downloadable or Unavailable.
 * launchIntent starts the install intent and then runs the prepare callback. The no-argument
 * constructor gives an instance with no engine or intent, whose guide is Unavailable.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech

import com.dalbenex.eltatec.utils.LogUtil

import java.util.Locale

class SystemSpeechOutput (
    val engine: TextToSpeech?,
    val intent: Intent?,
    val languages: Set<String>,
    val data: SpeechData,
    val isAccessibilityEnabled: Boolean,
    val available: Boolean,
    val prepare: () -> Unit,
) {
    constructor() : this(null, null, emptySet(), SpeechData.Unavailable, false, false, { })

    /**
     * A screen reader (which speaks the guide itself) overrides the precomputed state.
     */
    val guide = if (isAccessibilityEnabled) SpeechData.Ready else data

    fun launchIntent(context: Context) {
        intent?.let { safeIntent ->
            try {
                context.startActivity(safeIntent)
                prepare()
            } catch (e: ActivityNotFoundException) {
                // A failed launch is only logged; prepare is not called.
                LogUtil.warn("SystemSpeechOutput", "No activity found to install TTS data.", e)
            } catch (e: SecurityException) {
                LogUtil.warn("SystemSpeechOutput", "Not allowed to launch activity to install TTS data.", e)
            }
        }
    }

    companion object {
        internal fun checkAvailability(
            engine: TextToSpeech,
            intent: Intent?,
            languages: Set<String>,
            locale: Locale,
        ): SpeechData {
            val availability = engine.isLanguageAvailable(locale)
            // This test comes first, so a locale whose language is in languages is never Ready,
            // even when the engine reports it available.
            return if (availability == TextToSpeech.LANG_MISSING_DATA ||
                languages.contains(locale.language)
            ) {
                // Missing data or an excluded language: offer the install intent if there is one.
                if (intent != null) SpeechData.Downloadable else SpeechData.Unavailable
            } else if (availability >= TextToSpeech.LANG_AVAILABLE) {
                // Covers LANG_AVAILABLE and the country and variant levels above it.
                SpeechData.Ready
            } else {
                // Reached for LANG_NOT_SUPPORTED or any other negative code.
                SpeechData.Unavailable
            }
        }
    }
}
