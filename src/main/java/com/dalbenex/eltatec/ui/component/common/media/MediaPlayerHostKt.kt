/*
 * Chooses a locale for speaking text. It uses the first configured locale, unless on Android Q or
 * later the system text classifier finds a different language with confidence of at least 0.5. Any
 * exception during classification also yields the fallback.
 */
@file:JvmName("MediaPlayerHostKt")

package com.dalbenex.eltatec.ui.component.common.media

import android.content.Context
import android.os.Build
import android.view.textclassifier.TextClassificationManager
import android.view.textclassifier.TextLanguage
import java.util.Locale

fun detectLocale(context: Context, text: String): Locale {
    val fallback = context.resources.configuration.locales[0]
        ?: Locale.getDefault()

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return fallback
    }

    return runCatching {
        val classifier = context.getSystemService(TextClassificationManager::class.java).textClassifier
        val request = TextLanguage.Request.Builder(text)
            .build()
        val result = classifier.detectLanguage(request)
        if (result.localeHypothesisCount == 0) {
            // runCatching is inline, so this return exits detectLocale directly.
            return fallback
        }

        val topLocale = result.getLocale(0)
        // A score of 0.4 gives the fallback, and a match on language alone also keeps the fallback
        // with its region.
        if (result.getConfidenceScore(topLocale) < 0.5f || topLocale.language == fallback.language) {
            return fallback
        }

        topLocale.toLocale()
    }.getOrDefault(fallback)
}
