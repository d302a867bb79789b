/*
 * Helper, callable from a coroutine scope, that asks the PlanetViewModel to refresh its markers.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.refreshPlanetViewModel(viewModel: PlanetViewModel) {
    viewModel.refreshEltaTecMarkers()
}
