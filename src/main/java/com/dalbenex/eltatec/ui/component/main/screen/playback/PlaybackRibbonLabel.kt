/*
 * Composable ribbon text that picks its string resource only by whether percent is null: null
 * shows the save-progress text, and any number shows the progress-with-count text.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

class PlaybackRibbonLabel(private val percent: Double?) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Text(
                text = stringResource(
                    if (percent == null) {
                        R.string.experience_save_progress
                    } else {
                        R.string.experience_progress_with_count
                    }
                )
            )

    }
}
