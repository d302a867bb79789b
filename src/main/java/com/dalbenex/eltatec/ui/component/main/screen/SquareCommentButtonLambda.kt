package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import kotlin.properties.ReadWriteProperty
import com.eltatec.ui.component.main.screen.ActivityPanelAction
import com.eltatec.ui.component.main.screen.SquareActionCallback
import com.eltatec.ui.component.main.screen.isAuthoredByCurrentUser

/**
 * Comment button of side dp for one square. It shows how many entries are in the square's comment
 * list.
 */
internal class SquareCommentButtonLambda(
    private val textColor: Long,
    private val backgroundColor: Long,
    private val stroke: BorderStroke,
    private val padding: PaddingValues,
    private val response: GridContentResponse,
    private val model: MainViewModel,
    private val property: ReadWriteProperty<Any, Boolean>,
    private val onSelect: (Square) -> Unit,
) : Function3<Dp, Composer, Int, Unit> {
    @Composable
    @ComposableTarget(applier = "androidx.compose.ui.UiComposable")
    override fun invoke(
        dp: Dp,
        composer: Composer,
        i: Int,
    ) {
        var i2: Int = i
        // If the caller passed no change bits for dp (mask 14 all zero), dp.value is compared with
        // the last composition. 4 marks it changed and 2 marks it unchanged.
        if ((i and 14) == 0) {
            i2 = i or (if (composer.changed(dp.value)) 4 else 2)
        }
        if ((i2 and 91) != 18 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    1972126179,
                    i2,
                    -1,
                    "com.dalbenex.eltatec.ui.component.main.screen.DynamicLayoutPageView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SquareScreen.kt:1151)",
                )
            }
            // The inner content gets half the side: a 48dp button gives 24dp. The second flag
            // holds only when the square's userCode is non-blank and differs from the current
            // user's, so a blank userCode gives false. The two SquareActionCallback instances
            // share model, response and property and differ only in the tags 0 and 1.
            SquareCommentActionButtonPlain(
                Dp(0.5f * dp.value),
                textColor, backgroundColor, stroke, padding,
                response.squareContent.squareCommentList.size,
                !isAuthoredByCurrentUser(response.squareContent.userCode, model.observableUser.userCode),
                (!response.squareContent.userCode.isBlank()) &&
                    (response.squareContent.userCode != model.observableUser.userCode),
                SquareActionCallback(model, response, property, 0),
                ActivityPanelAction(onSelect, response, model, property, 0),
                SquareActionCallback(model, response, property, 1),
                Modifier.size(dp),
                composer,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
