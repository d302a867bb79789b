package com.eltatec.ui.component.main.screen

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import com.dalbenex.eltatec.data.model.WikiSectionOrder

class CustomActionsSemanticsLambda(
    val description: String,
    val descriptionMoveUp: String,
    val descriptionMoveDown: String,
    val index: Int,
    val onMove: Function1<*, *>,
    val items: List<*>,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        receiver.contentDescription = description
        // Both actions share index, onMove and items and differ only in the target position; a
        // target outside the list does nothing and reports the action as not performed.
        @Suppress("UNCHECKED_CAST")
        val move = { to: Int ->
            (to in items.indices).also { if (it) (onMove as (List<*>) -> Unit)(WikiSectionOrder.moved(items, index, to)) }
        }
        val moveUp = { move(index - 1) }
        val moveDown = { move(index + 1) }
        // Actions are offered in this order, up before down.
        receiver.customActions = listOf(
            CustomAccessibilityAction(descriptionMoveUp, moveUp),
            CustomAccessibilityAction(descriptionMoveDown, moveDown),
        )
    }
}
