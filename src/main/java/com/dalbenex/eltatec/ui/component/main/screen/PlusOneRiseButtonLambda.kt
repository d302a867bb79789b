package com.dalbenex.eltatec.ui.component.main.screen

import androidx.activity.ComponentActivity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ComposableTarget
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.UserInterest
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.PlusOneRiseEffect
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.utils.FcButton
import kotlin.properties.ReadWriteProperty
import com.eltatec.ui.component.main.screen.PairRemoveAction
import com.eltatec.ui.component.main.screen.SquareButtonClick

/**
 * Content of the plus-one button for one square. It is a centered box holding the button and one
 * rise effect per entry in counts; dp is the button's side.
 */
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
        // Skips only when the composer may skip and dp is known to be unchanged. Otherwise the
        // whole box, with its button and effects, is rebuilt.
        if ((i2 and 91) != 18 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    499799482,
                    i2,
                    -1,
                    "com.dalbenex.eltatec.ui.component.main.screen.DynamicLayoutPageView.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SquareScreen.kt:1079)",
                )
            }
            // Centered box node holding the button and its rise effects
            val center = Alignment.Center
            val companion = Modifier
            val maybeCachedBoxMeasurePolicy = maybeCachedBoxMeasurePolicy(center, false)
            val currentCompositeKeyHash = composer.compoundKeyHash
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            val materializeModifier = composer.materializeModifier(companion)
            val constructor = ComposeUiNode.Constructor
            // Nodes can only be emitted into a UI applier; any other applier fails here.
            if (composer.applier == null) {
                invalidApplier()
            }
            composer.startReusableNode()
            // A new node is created on first insert, and the existing node is reused on
            // recomposition.
            if (composer.inserting) {
                composer.createNode(constructor)
            } else {
                composer.useNode()
            }
            val setCompositeKeyHash = ComposeNodeHelper.Nodes.setPolicyAndLocals(
                ComposeUiNode.Companion,
                composer,
                maybeCachedBoxMeasurePolicy,
                composer,
                currentCompositionLocalMap,
            )
            // The key hash is written only on first insert or when it differs from the stored
            // value.
            if (composer.inserting || composer.rememberedValue() != currentCompositeKeyHash) {
                ComposeNodeHelper.Nodes.setCompositeKeyHash(
                    currentCompositeKeyHash,
                    setCompositeKeyHash,
                    composer,
                    currentCompositeKeyHash,
                )
            }
            Updater<ComposeUiNode>(composer).set(materializeModifier, ComposeUiNode.SetModifier)
            // A transparent ripple shows no press highlight.
            val ripple = ripple(color = Color.Transparent)
            val shape: RoundedCornerShape = pillShape
            val modifier = Modifier.size(dp)
            val onClick = SquareButtonClick(
                response, counts, activity, onSelect,
                countState, rotationState, property,
            )
            // The key matches the trace key of PlusOneLabelLambda, so the label keeps its slot
            // across recompositions. dp.value sets the size of its text.
            val label = rememberComposableLambda(
                -491113778, true,
                PlusOneLabelLambda(textColor, dp.value), composer, 54,
            )
            FcButton(
                onClick,
                null,
                modifier,
                false,
                false,
                ripple,
                null,
                null,
                shape,
                stroke,
                backgroundColor,
                textColor,
                padding,
                label,
                composer,
                113442816,
                3456,
                90,
            )
            composer.startReplaceGroup(816110712)
            // The effects are emitted after the button in the same box, so they draw on top of it.
            for (pair in counts) {
                // Each effect is keyed by pair.first, so it keeps its own state when entries
                // before it are added or removed.
                composer.startMovableGroup(-1408055963, pair.first)
                val intValue: Int = pair.first
                val booleanValue: Boolean = pair.second
                composer.startReplaceGroup(-1408044071)
                // The callback is rebuilt only when counts or this pair changes; otherwise the
                // remembered one is reused.
                val changed = composer.changed(counts) or composer.changed(pair)
                var rememberedValue = composer.rememberedValue()
                if (changed || rememberedValue == Composer.Empty) {
                    rememberedValue = PairRemoveAction(counts, pair, 1)
                    composer.updateRememberedValue(rememberedValue)
                }
                val onFinished = rememberedValue as () -> Unit
                composer.endReplaceGroup()
                PlusOneRiseEffect(
                    intValue, booleanValue,
                    onFinished, composer, 0, 0,
                )
                composer.endMovableGroup()
            }
            if (ComposeNodeHelper.Nodes.endRestartGroup(composer)) {
                traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
