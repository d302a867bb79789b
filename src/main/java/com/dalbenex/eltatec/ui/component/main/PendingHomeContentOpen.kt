/*
 * A queued request to open home content, bound to one connection id.
 */
package com.dalbenex.eltatec.ui.component.main

internal data class PendingHomeContentOpen(
                         val id: String,
                         val code: String,
                         val dismiss: Boolean,
                         val connectionId: Long)
