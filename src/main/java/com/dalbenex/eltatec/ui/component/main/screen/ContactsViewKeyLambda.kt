/*
 * Adapts a key function that takes index and group into the grid's index-only key callback.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse

class ContactsViewKeyLambda(private val key: (Int, UserGroupResponse) -> Any,private val items: List<UserGroupResponse>) : (Int)-> Any {
    override fun invoke(index: Int): Any = key(index, items[index])

}
