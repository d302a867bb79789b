/*
 * Renders a pill-shaped button holding the all-inclusive icon. Its click goes to
 * SquareActionCallback with the trailing Int 2, the same callback type the comment button builds
 * with 0 and 1.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton
import kotlin.properties.ReadWriteProperty
import com.eltatec.ui.component.main.screen.SquareActionCallback

internal class SquareInfinityButtonLambda(
    private val stroke: BorderStroke,
    private val backgroundColor: Long,
    private val textColor: Long,
    private val padding: PaddingValues,
    private val model: MainViewModel,
    private val response: GridContentResponse,
    private val property: ReadWriteProperty<Any, Boolean>,
) : @Composable (Dp) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        dp: Dp,
    ) {
        // The icon is half the button's side, so a 48 dp button gets a 24 dp icon. The size is
        // passed on as a Float that AllInclusiveIconLambda turns back into Dp.
        val buttonSize = Dp(0.5f * dp.value)
        val shape: RoundedCornerShape = pillShape
        val modifier = Modifier.size(dp)
        val onClick = SquareActionCallback(model, response, property, 2)
        // No indication is passed here, unlike the +1 button, so FcButton's default applies. The
        // icon is tinted with textColor, matching contentColor.
        FcButton(
            onClick = onClick as () -> Unit,
            modifier = modifier,
            shadow = null,
            shape = shape,
            border = stroke,
            containerColor = Color(backgroundColor.toULong()),
            contentColor = Color(textColor.toULong()),
            contentPadding = padding,
            content = { AllInclusiveIconLambda(buttonSize.value, textColor)(this) },
        )
    }
}
