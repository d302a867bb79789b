/*
 * Composable ribbon text that shows the plain play label while percent is null, and otherwise the
 * play-percent string formatted with percent scaled to a whole number.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

class PlaybackRibbonPercentLabel(private val percent: Double?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Text(
                text = if (percent == null) {
                    stringResource(R.string.experience_play)
                } else {
                    // toInt truncates, so 0.427 shows 42.
                    stringResource(
                        R.string.experience_play_percent,
                        (percent * 100).toInt()
                    )
                }
            )

    }
}
