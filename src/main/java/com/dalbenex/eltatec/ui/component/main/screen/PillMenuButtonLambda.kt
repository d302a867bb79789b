/*
 * Shows a square pill button that opens a dropdown of actions for one grid item. A remembered
 * Boolean state links the two parts: the button's click sets it true, the menu reads it as its
 * expanded flag, and both dismissal and the menu items set it back to false. The items come from
 * PillMenuItemsLambda, which receives that same state along with the item, activity, view model
 * and delete callback.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton

internal class PillMenuButtonLambda(
    private val border: BorderStroke,
    private val containerColor: Color,
    private val contentColor: Color,
    private val contentPadding: PaddingValues,
    private val response: GridContentResponse,
    private val activity: ComponentActivity,
    private val model: MainViewModel,
    private val onSelected: (Int) -> Unit
) : @Composable (Dp) -> Unit {
    @Composable
    override fun invoke(rectSizeDp: Dp) {
        // The indicator is half the button side, so a 40dp button draws its bars from a 20f size.
        val rectSize = rectSizeDp.value
        // The flag is remembered, so it survives recomposition but starts false again if the
        // button leaves the composition.
        val menuExpanded = remember { mutableStateOf(false) }
        Box(contentAlignment = Alignment.TopStart) {
            FcButton(
                onClick = { menuExpanded.value = true },
                modifier = Modifier.size(rectSizeDp),
                shadow = null,
                shape = pillShape,
                border = border,
                containerColor = containerColor,
                contentColor = contentColor,
                contentPadding = contentPadding,
                content = { PillIndicatorRowLambda(rectSize * 0.5f, contentColor)(this) }
            )
            FcDropdownMenu(
                expanded = menuExpanded.value,
                onDismissRequest = { menuExpanded.value = false },
                modifier = Modifier,
                content = { PillMenuItemsLambda(response, activity, model, menuExpanded, onSelected)(this) }
            )
        }
    }
}
