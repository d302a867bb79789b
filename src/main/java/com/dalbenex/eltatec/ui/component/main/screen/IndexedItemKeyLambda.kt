/*
 * Turns a key function that takes an index and a participant into a one-argument lambda, looking
 * up the participant by index in the given list.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.eltatec.ui.component.main.screen.AnimatedEventParticipant

private class IndexedItemKeyLambda(
    private val key: (Int, AnimatedEventParticipant) -> Any,
    private val items: List<AnimatedEventParticipant>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
