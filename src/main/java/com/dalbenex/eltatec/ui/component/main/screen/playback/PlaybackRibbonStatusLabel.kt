/*
 * Shows one of two status strings, chosen by the playback state's static flag.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

@Composable
fun PlaybackRibbonStatusLabel(state: PlaybackUiState?) {
    // A null state or a null or false showStatic falls back to journey status.
    Text(text = stringResource(id = (if ((state?.showStatic == true)) R.string.playback_static_status else R.string.playback_journey_status)))
}
