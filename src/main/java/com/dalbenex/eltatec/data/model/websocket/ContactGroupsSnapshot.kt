/*
 * Groups user lists into contacts, blocked users and categorized sections.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User

data class ContactGroupsSnapshot(
    val contacts: List<User>,
    val blocked: List<User>,
    val sections: List<ContactSection>,
)
