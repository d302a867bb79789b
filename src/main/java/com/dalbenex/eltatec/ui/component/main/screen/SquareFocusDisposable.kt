/*
 * Disposable-effect result that releases the focus's current owner when the effect leaves
 * composition or its keys change.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectResult
import com.eltatec.ui.component.main.screen.SquareInteractionFocus

private class SquareFocusDisposable(
    private val focus: SquareInteractionFocus
) : DisposableEffectResult {
    override fun dispose() = focus.releaseOwner(focus.owner)
}
