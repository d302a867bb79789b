package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import kotlinx.coroutines.delay

// Counts down one step per minute; at zero, warns, resets the countdown and leaves the app.
internal suspend fun MainViewModel.runYouthModeTimer() {
    while (youthModeCountdown.value > 0) {
        // The decrement comes after the wait, so a countdown of 40 lasts about 40 minutes.
        delay(60_000L)
        youthModeCountdown.value -= 1
        if (youthModeCountdown.value <= 0) {
            showToast(EltaTecApplication.context.getString(R.string.message_youth_mode_3_message))
            // This three-second pause lets the warning show before the app exits.
            delay(3 * 1_000L)
            youthModeEnabled = false
            youthModeCountdown.value = 40
            exitApp(this)
        }
    }
}
