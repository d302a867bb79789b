package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * 動的 state を private val として持ち、`sync()` を [LaunchedEffect] から呼ぶだけの 1 関数クラス。
 *
 * 選択が解除されるときは直前の選択コードを `lastVoicePick` に記録してから、
 * `spotlight` の選択を [spotlightSelectedCode] に合わせる。
 */
internal class SpotlightSelectionSync(
    private val viewModel: PlanetViewModel,
    private val spotlightSelectedCode: String?,
) {
    fun sync() {
        val spotlight = viewModel.spotlight
        val selectedCode = spotlight.selectedCode
        // Only a change from a selection to none records the previous code, with an empty URL.
        // This reads selectedCode before select() replaces it.
        if (selectedCode != null && spotlightSelectedCode == null) {
            viewModel.lastVoicePick = Pair(selectedCode, "")
        }
        spotlight.setSelectedCode(spotlightSelectedCode)
    }
}
