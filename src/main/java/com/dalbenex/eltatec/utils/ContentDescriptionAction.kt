/*
 * Sets a node's accessibility semantics when invoked, so an instance can be passed wherever a
 * semantics block taking a SemanticsPropertyReceiver is expected.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role

class ContentDescriptionAction(
    val description: String,
    val kind: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // kind 1 also marks the node as a button; every other kind, 0 included, only sets the
        // description.
        when (kind) {
            0 -> receiver.contentDescription = description
            1 -> {
                receiver.contentDescription = description
                receiver.role = Role.Button
            }

            else -> receiver.contentDescription = description
        }
    }
}
