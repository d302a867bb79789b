package com.dalbenex.eltatec.ui.component.chat

class ItemTypeSelector(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // The item is read only so that an index out of range still throws, as in ItemKeySelector.
        items[index]
        return null
    }
}
