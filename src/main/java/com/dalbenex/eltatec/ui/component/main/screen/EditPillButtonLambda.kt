package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton
import kotlin.properties.ReadWriteProperty

/**
 * Pill button that starts editing the given response through the model. It is sized and styled
 * like the menu button.
 */
internal class EditPillButtonLambda(
    private val border: BorderStroke,
    private val containerColor: Color,
    private val contentColor: Color,
    private val contentPadding: PaddingValues,
    private val model: MainViewModel,
    private val response: GridContentResponse,
    private val menuExpanded: ReadWriteProperty<Any?, Boolean>
) : @Composable (Dp) -> Unit {
    @Composable
    override fun invoke(rectSizeDp: Dp) {
        val rectSize = rectSizeDp.value
        // The icon is half the button side, so a 40dp button holds a 20dp icon. A click closes the
        // card's menu, as its other actions do, and calls beginEdit directly; it opens no menu.
        FcButton(
            onClick = { setBlurStatus(menuExpanded, false); model.beginEdit(response) },
            modifier = Modifier.size(rectSizeDp),
            shadow = null,
            shape = pillShape,
            border = border,
            containerColor = containerColor,
            contentColor = contentColor,
            contentPadding = contentPadding,
            content = { EditIconRowLambda(rectSize * 0.5f)(this) }
        )
    }
}
