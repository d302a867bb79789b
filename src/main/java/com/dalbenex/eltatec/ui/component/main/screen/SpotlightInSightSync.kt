package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * 動的 state を private val として持ち、`sync()` を [LaunchedEffect] から呼ぶだけの 1 関数クラス。
 *
 * 視線判定結果を [PlanetViewModel.setSpotlightMapInSight] に渡す。
 */
internal class SpotlightInSightSync(
    private val viewModel: PlanetViewModel,
    private val spotlightInSight: Boolean,
) {
    fun sync() {
        // Forwarded on every sync, even when the value matches the last call.
        viewModel.setSpotlightMapInSight(spotlightInSight)
    }
}
