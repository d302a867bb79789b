/*
 * Returns null as the content type for every index of the participant list.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.eltatec.ui.component.main.screen.AnimatedEventParticipant

private class IndexedItemTypeLambda(
    private val items: List<AnimatedEventParticipant>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
