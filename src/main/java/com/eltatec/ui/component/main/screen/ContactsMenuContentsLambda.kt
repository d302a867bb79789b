/*
 * Lets a scroll container hand its modifier and padding to a grid through a plain function value.
 * The caller supplies scrollModifier and scrollPadding on each composition. Invoking it forwards
 * both to a LazyVerticalGrid and passes every constructor argument unchanged to
 * ContactsGridContent, which builds the grid items. The class keeps no state of its own.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

// Scrollable body of the contacts menu: an adaptive grid filled by ContactsGridContent.
internal class ContactsMenuContentsLambda(
    private val model: MainViewModel,
    private val flag: Boolean,
    private val viewport: VerticalScrollTransitionViewport,
    private val onSelect: (String) -> Unit,
    private val activity: MainActivity,
    private val onChat: (ChatPresentationState) -> Unit,
) : @Composable (Modifier, PaddingValues) -> Unit {
    @Composable
    override fun invoke(
        scrollModifier: Modifier,
        scrollPadding: PaddingValues,
    ) {
        // The adaptive column count fits as many columns as the minimum width allows. If scaling
        // leaves 135dp, a 400dp-wide grid gets two stretched columns.
        LazyVerticalGrid(
            columns = GridCells.Adaptive(scaledDimension(135.dp)),
            modifier = scrollModifier,
            contentPadding = scrollPadding,
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            content = ContactsGridContent(
                model,
                flag,
                viewport,
                onSelect,
                activity,
                onChat,
            )
        )
    }
}
