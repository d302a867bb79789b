package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton
import kotlin.properties.ReadWriteProperty
import com.eltatec.ui.component.main.screen.SquareActionCallback

/**
 * Button of side dp for one square that shows the infinity icon. A click runs SquareActionCallback
 * with tag 2.
 */
internal class SquareInfinityButtonLambda(
    private val stroke: BorderStroke,
    private val backgroundColor: Long,
    private val textColor: Long,
    private val padding: PaddingValues,
    private val model: MainViewModel,
    private val response: GridContentResponse,
    private val property: ReadWriteProperty<Any, Boolean>,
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
        // the last composition. 4 marks it changed and 2 unchanged.
        if ((i and 14) == 0) {
            i2 = i or (if (composer.changed(dp.value)) 4 else 2)
        }
        if ((i2 and 91) != 18 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    286350399,
                    i2,
                    -1,
                    "com.dalbenex.eltatec.ui.component.main.screen.DynamicLayoutPageView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SquareScreen.kt:1187)",
                )
            }
            // The icon gets half the button side: a 48dp button gives a 24dp icon.
            val buttonSize = Dp(0.5f * dp.value)
            val shape: RoundedCornerShape = pillShape
            val modifier = Modifier.size(dp)
            val onClick = SquareActionCallback(model, response, property, 2)
            // The label's key matches the trace key of AllInclusiveIconLambda, so the icon keeps
            // its slot across recompositions.
            FcButton(
                onClick,
                null,
                modifier,
                false,
                false,
                null,
                null,
                null,
                shape,
                stroke,
                backgroundColor,
                textColor,
                padding,
                rememberComposableLambda(
                    1761943629, true,
                    AllInclusiveIconLambda(buttonSize.value, textColor), composer, 54,
                ),
                composer,
                113246208,
                3456,
                122,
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
