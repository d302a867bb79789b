/*
 * Runs the current click callback from a state whenever a text link is clicked.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.runtime.State
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener

class LinkClickListener(private val onLinkClick: State<() -> Unit>) : LinkInteractionListener {
    override fun onClick(link: LinkAnnotation) {
        // The link argument itself is not read.
        onLinkClick.value.invoke()
    }
}
