package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.delay

internal suspend fun MainViewModel.presentRibbonAlert(durationMillis: Long, generation: Long) {
    // If the coroutine is cancelled during this wait, the ribbon is never hidden here.
    delay(durationMillis)
    // Only hide the ribbon if no newer alert replaced it meanwhile.
    if (ribbonGeneration == generation) hideRibbon()
}
