/*
 * Builds the panel handle's accessibility semantics: a description that follows the collapsed
 * state, the Button role, and a click action. The click is a `ChatCollapseToggle`, which settles
 * the panel to the opposite of its current state and reports the click as handled.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.view.View
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import com.dalbenex.eltatec.R
import kotlinx.coroutines.CoroutineScope

class ChatCollapseSemantics(
    @JvmField val threshold: Float,
    @JvmField val view: View,
    @JvmField val collapse: ChatBottomPanelCollapse,
    @JvmField val onCollapse: () -> Unit,
    @JvmField val scope: CoroutineScope,
) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        val semantics = p1 as SemanticsPropertyReceiver
        semantics.contentDescription =
            view.context.getString(
                if (collapse.isCollapsed) {
                    R.string.chat_expand
                } else {
                    R.string.chat_collapse
                },
            )
        // A new toggle is built each time this block runs, capturing the current collapse object,
        // scope and threshold.
        semantics.onClick(
            action = ChatCollapseToggle(collapse, onCollapse, scope, threshold, 0),
        )
        semantics.role = Role.Companion.Button
    }
}

/**
 * The accessibility click on the panel handle: toggles the panel as a tap does, settling from rest.
 * Only kind 0 (toggle) is built.
 */
class ChatCollapseToggle(
    private val collapse: ChatBottomPanelCollapse,
    private val onCollapse: () -> Unit,
    private val scope: CoroutineScope,
    private val collapseDistance: Float,
    @Suppress("unused") private val kind: Int,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // The target is the negation of `isCollapsed` read at click time, and the threshold is
        // passed as the collapse distance. A panel collapsed when clicked is therefore settled
        // open.
        settle(collapse, !collapse.isCollapsed, collapseDistance, 0f, scope, onCollapse)
        // Returning true tells the accessibility framework the click was handled.
        return true
    }
}
