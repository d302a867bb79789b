/*
 * Supplies the lazy-grid content-type callback for group items, giving null for every index.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

class ContactsViewContentTypeLambda(private val items: List<UserGroupResponse>) : (Int) -> Any? {
    // Items have no content type
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
