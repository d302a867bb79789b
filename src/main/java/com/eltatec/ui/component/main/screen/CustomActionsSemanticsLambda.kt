package com.eltatec.ui.component.main.screen

import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions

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
        // Both actions share index, onMove and items, and kinds 2 and 3 tell the two moves apart.
        val moveUp = MoveItemAction(index, onMove, items, 2)
        val moveDown = MoveItemAction(index, onMove, items, 3)
        // Actions are offered in this order, up before down.
        receiver.customActions = listOf(
            CustomAccessibilityAction(descriptionMoveUp, moveUp),
            CustomAccessibilityAction(descriptionMoveDown, moveDown),
        )
    }
}
