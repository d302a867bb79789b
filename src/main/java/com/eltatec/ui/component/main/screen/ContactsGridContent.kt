/*
 * Supplies the contacts grid's LazyGridScope content as a function object. Each invoke snapshots
 * the model's groups into one list that feeds the item count, the key and content-type lambdas and
 * the cell renderer, so their indexes agree within a pass.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.lazy.grid.LazyGridScope
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.screen.ContactsViewContentTypeLambda
import com.dalbenex.eltatec.ui.component.main.screen.ContactsViewGroupItem
import com.dalbenex.eltatec.ui.component.main.screen.ContactsViewKeyLambda

// The contacts menu grid: one cell per group of the user, each opening the group's chat.
internal class ContactsGridContent(
    private val model: MainViewModel,
    private val revealed: Boolean,
    private val viewport: VerticalScrollTransitionViewport,
    private val onSelect: (String) -> Unit,
    private val activity: MainActivity,
    private val onChat: (ChatPresentationState) -> Unit,
) : (LazyGridScope) -> Unit {
    override fun invoke(scope: LazyGridScope) {
        // Copied once per invoke, so every lambda below indexes the same snapshot.
        val groups = model.userGroups.toList()
        // One cell renderer serves every index.
        val cell = ContactsViewGroupItem(groups, revealed, viewport, onSelect, model, activity, onChat)
        // Keys come from groupCode, so they must be unique across groups.
        scope.items(
            count = groups.size,
            key = ContactsViewKeyLambda({ _, group -> group.groupCode }, groups),
            contentType = ContactsViewContentTypeLambda(groups),
        ) { index -> cell(this, index) }
    }
}
