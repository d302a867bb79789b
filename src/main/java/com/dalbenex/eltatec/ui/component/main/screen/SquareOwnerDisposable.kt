/*
 * Disposable-effect result that marks the given owner inactive on the scroll work gate when the
 * effect is disposed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.eltatec.ui.component.main.screen.SquareScrollWorkGate

private class SquareOwnerDisposable(
    private val gate: SquareScrollWorkGate,
    private val owner: Any
) : DisposableEffectResult {
    override fun dispose() = gate.setOwnerActive(owner, false)
}
