package com.dalbenex.eltatec.ui.component.main.screen.playback

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Job

/**
 * The playback screen's state that the ribbon reads through main.experiencePlayback: export
 * progress and job, replay counter, finished flag and the static summary toggle.
 */
class PlaybackUiState {
    /** True when a static summary exists to toggle to (no session id). */
    var hasStatic by mutableStateOf(false)

    /** True when the current script can be replayed and exported. */
    var playable by mutableStateOf(false)

    /** Export progress in 0..1; null while no export runs. */
    var progress by mutableStateOf<Double?>(null)

    /** The running export, kept so the ribbon can cancel it. */
    var export by mutableStateOf<Job?>(null)

    /** Starts an export; set by the playback screen on each composition. */
    var onExport by mutableStateOf<(() -> Unit)?>(null)

    /** Bumped to restart the replay. */
    var replay by mutableStateOf(0)

    /** True once the replay reached its end. */
    var finished by mutableStateOf(false)

    var showStatic by mutableStateOf(false)
}
