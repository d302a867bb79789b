/*
 * Draws the comment-action button for one grid square, as an object that is called with a button
 * size. The constructor captures colours, border, padding, the square's websocket response, the
 * view model, a Boolean property and a click handler. invoke works out the icon size, the comment
 * count and two flags about the author. It passes these, with three click callbacks, to
 * SquareCommentActionButton. All three callbacks are built from the same response and
 * toggleProperty.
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

internal class SquareCommentActionLambda(
    private val containerColor: Color,
    private val contentColor: Color,
    private val border: BorderStroke,
    private val padding: PaddingValues,
    private val response: GridContentResponse,
    private val model: MainViewModel,
    private val toggleProperty: ReadWriteProperty<Any?, Boolean>,
    private val onSquareClick: (Square) -> Unit,
) {

    /**
     * The suppression covers the casts below, which turn the three callback objects into () ->
     * Unit handlers.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(buttonSize: Dp) {
        // The icon is half the button's size, so a 40.dp button gets a 20.dp icon.
        val innerIconSize = buttonSize * 0.5f
        // This is the size of the square's comment list, so an empty list shows zero.
        val commentCount = response.squareContent.squareCommentList.size
        val isOtherUsersCard = !isAuthoredByCurrentUser(
            response.squareContent.userCode,
            model.observableUser.userCode,
        )
        // True only when the author code is not blank and differs from the current user's code. A
        // blank author code always gives false here, whatever isOtherUsersCard is.
        val hasNotifications = !response.squareContent.userCode.isBlank() &&
            response.squareContent.userCode != model.observableUser.userCode

        // The kind argument selects which action the shared callback performs.
        SquareCommentActionButton(
            innerIconSize,
            containerColor,
            contentColor,
            border,
            padding,
            commentCount,
            isOtherUsersCard,
            hasNotifications,
            SquareActionCallback(model, response, toggleProperty, 4) as () -> Unit,
            ActivityPanelAction(onSquareClick, response, model, toggleProperty, 1) as () -> Unit,
            SquareActionCallback(model, response, toggleProperty, 5) as () -> Unit,
            modifier = Modifier.size(buttonSize),
        )
    }
}
