package com.dalbenex.eltatec.ui.component.main.screen

/**
 * Every item reports the same content type, so the grid treats all items as one kind.
 */
class ContactAvatarGridContentType(
    private val items:List<Any?> )
    : (Int)->Any? {
    // Every item shares the same (null) content type; the lookup still checks the index.
    override fun invoke(index: Int): Any?{
        this.items[index]
        return null
    }
}
