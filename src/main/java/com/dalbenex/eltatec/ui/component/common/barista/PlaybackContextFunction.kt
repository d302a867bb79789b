/*
 * Turns a target into display text using the held Context: kind 0 resolves a BaristaLine through
 * BaristaSpeaker, and every other kind formats a Double as a distance.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import android.content.Context
import com.dalbenex.eltatec.ui.component.main.screen.playback.formatDistance

class PlaybackContextFunction(
    val context: Context,
    val kind: Int, // 0: barista line text, otherwise: formatted distance.
) : (Any) -> Any {
    override fun invoke(target: Any): Any = when (kind) {
        0 -> BaristaSpeaker.resolveText(target as BaristaLine, context)
        1 -> formatDistance(context, target as Double)
        else -> formatDistance(context, target as Double)
    }
}
