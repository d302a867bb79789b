package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.runtime.MutableState

// Selects the pair, or clears the selection when it is already selected.
internal class PairToggleAction(
    private val pair: Pair<String, String>,
    private val state: MutableState<Pair<String, String>?>
) : () -> Unit {
    override fun invoke() {
        // Equality is by value, so an equal but distinct Pair also clears the selection.
        state.value = if (state.value == pair) null else pair
    }
}
