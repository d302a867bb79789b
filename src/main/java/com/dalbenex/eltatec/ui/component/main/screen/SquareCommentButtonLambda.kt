/*
 * Adapts a grid response's square into the comment action button. It derives the comment count and
 * two flags from the square's author code and the current user. It also wires three click
 * callbacks that share the model, response and property.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlin.properties.ReadWriteProperty
import com.eltatec.ui.component.main.screen.ActivityPanelAction
import com.eltatec.ui.component.main.screen.SquareActionCallback
import com.eltatec.ui.component.main.screen.SquareCommentActionButton
import com.eltatec.ui.component.main.screen.isAuthoredByCurrentUser

internal class SquareCommentButtonLambda(
    private val textColor: Long,
    private val backgroundColor: Long,
    private val stroke: BorderStroke,
    private val padding: PaddingValues,
    private val response: GridContentResponse,
    private val model: MainViewModel,
    private val property: ReadWriteProperty<Any, Boolean>,
    private val onSelect: (Square) -> Unit,
) : @Composable (Dp) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        dp: Dp,
    ) {
        // The first argument is half the button's side, so 48 dp gives 24 dp, while
        // Modifier.size(dp) sets the full size. The first flag is true unless
        // isAuthoredByCurrentUser matches. The second needs a non-blank author code that also
        // differs from the user's code, so a blank author turns it off. The two
        // SquareActionCallback instances differ only in their trailing Int.
        SquareCommentActionButton(
            Dp(0.5f * dp.value),
            Color(textColor.toULong()), Color(backgroundColor.toULong()), stroke, padding,
            response.squareContent.squareCommentList.size,
            !isAuthoredByCurrentUser(response.squareContent.userCode, model.observableUser.userCode),
            (!response.squareContent.userCode.isBlank()) &&
                (response.squareContent.userCode != model.observableUser.userCode),
            SquareActionCallback(model, response, property, 0) as () -> Unit,
            ActivityPanelAction(onSelect, response, model, property, 0) as () -> Unit,
            SquareActionCallback(model, response, property, 1) as () -> Unit,
            Modifier.size(dp),
        )
    }
}
