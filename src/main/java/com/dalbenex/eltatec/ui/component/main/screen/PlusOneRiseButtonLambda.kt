/*
 * Composes a square "+1" button of side dp, with a rise effect layered over it for each entry in
 * the shared counts list. The click handler gets counts together with the two int states and the
 * boolean property. The loop below reads counts during composition, so any change to the list
 * recomposes this box and its set of effects.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.PlusOneRiseEffect
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton
import kotlin.properties.ReadWriteProperty
import com.eltatec.ui.component.main.screen.PairRemoveAction
import com.eltatec.ui.component.main.screen.SquareButtonClick

internal class PlusOneRiseButtonLambda(
    private val stroke: BorderStroke,
    private val backgroundColor: Long,
    private val textColor: Long,
    private val padding: PaddingValues,
    private val counts: SnapshotStateList<Pair<Int, Boolean>>,
    private val response: GridContentResponse,
    private val activity: ComponentActivity,
    private val onSelect: (UserInterest) -> Unit,
    private val countState: MutableIntState,
    private val rotationState: MutableIntState,
    private val property: ReadWriteProperty<Any, Boolean>,
) : @Composable (Dp) -> Unit {
    @Suppress("UNCHECKED_CAST")
    @Composable
    override fun invoke(
        dp: Dp,
    ) {
        // Centered box holding the button and its rise effects
        Box(contentAlignment = Alignment.Center) {
            // The press feedback is drawn in a fully transparent color.
            val ripple = ripple(color = Color.Transparent)
            val shape: RoundedCornerShape = pillShape
            val modifier = Modifier.size(dp)
            // This handler is rebuilt on each recomposition from the constructor's state, and it
            // receives the same counts list that the loop below iterates.
            val onClick = SquareButtonClick(
                response, counts, activity, onSelect,
                countState, rotationState, property,
            )
            // dp.value sets the size of the label's text.
            FcButton(
                onClick = onClick as () -> Unit,
                modifier = modifier,
                indication = ripple,
                shadow = null,
                shape = shape,
                border = stroke,
                containerColor = Color(backgroundColor.toULong()),
                contentColor = Color(textColor.toULong()),
                contentPadding = padding,
                content = { PlusOneLabelLambda(textColor, dp.value)(this) },
            )
            // Iterating a SnapshotStateList inside composition subscribes to it, so adding or
            // removing a pair re-runs this loop and adds or drops effects.
            for (pair in counts) {
                // Keying by the Int ties each effect's state to its entry rather than to its
                // position, so removing an earlier pair does not restart the effects after it.
                key(pair.first) {
                    val intValue: Int = pair.first
                    val booleanValue: Boolean = pair.second
                    // The callback is remembered per list and pair. Since Pair compares by value,
                    // an equal pair reuses the same callback across recompositions.
                    val onFinished = remember(counts, pair) { PairRemoveAction(counts, pair, 1) as () -> Unit }
                    PlusOneRiseEffect(intValue, booleanValue, onFinished)
                }
            }
        }
    }
}
