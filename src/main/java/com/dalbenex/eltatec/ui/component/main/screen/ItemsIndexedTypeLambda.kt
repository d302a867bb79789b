package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.StepDetail

class ItemsIndexedTypeLambda(
    private val items: List<StepDetail>,
) : (Int) -> Any? {

    // Every step shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here before null is returned.
        items[index]
        return null
    }
}
