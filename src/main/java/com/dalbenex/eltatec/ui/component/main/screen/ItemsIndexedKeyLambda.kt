/*
 * Looks up items[index] and passes the index and that step to key; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.StepDetail

class ItemsIndexedKeyLambda(
    private val key: ((Int, StepDetail) -> Any),
    private val items: List<StepDetail>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
