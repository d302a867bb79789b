/*
 * Adapts an ActivityPanelCoordinator into a plain function that forwards each column state to
 * selectColumnState.
 */
package com.dalbenex.eltatec.ui.component.main

internal class ChooseColumnStateReference(
    private val receiver: ActivityPanelCoordinator
) : (ActivityPanelColumnState) -> Unit {
    override fun invoke(p1: ActivityPanelColumnState) {
        receiver.selectColumnState(p1)
    }
}
