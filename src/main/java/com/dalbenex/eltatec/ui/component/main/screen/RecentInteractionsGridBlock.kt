/*
 * Lays out a column with a snap-capture block wrapped around a score grid, followed by a message
 * that fades in when the day has no timeline entries. The farewell phase drives the capture block:
 * CAPTURING sets capturing, and SNAPPING or RELEASING sets snapped. The capture callback hands
 * control back to the view model through RelationshipOverviewContinue. The empty message's
 * graphics layer is built from the scroll fraction state.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.screen.tree.CapturedSnap
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import java.time.LocalDate
import com.eltatec.ui.component.main.screen.GraphicsLayerLambda2

/** RecentInteractions 의 그리드 블록: 스냅 캡처와 타임라인이 비었을 때의 표시. */
@Suppress("UNCHECKED_CAST")
@Composable
internal fun RecentInteractionsGridBlock(
    phase: RelationshipFarewellPhase,
    model: MainViewModel,
    timelines: List<TimelineResponse>,
    scrollFraction: State<Float>,
    user: User,
    date: MutableState<LocalDate>,
    gridModifier: Modifier,
) {
    // True in both the SNAPPING and RELEASING phases, so snapped stays set across the two; any
    // other phase, CAPTURING included, leaves it false.
    val snapBurstActive = phase == RelationshipFarewellPhase.SNAPPING || phase == RelationshipFarewellPhase.RELEASING
    Column(
        modifier = gridModifier, verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
        horizontalAlignment = Alignment.Start
    ) {
        // onCaptured gets a new adapter object on each recomposition, which only forwards to
        // continueRelationshipFarewell on the model.
        CapturedSnap(
            capturing = phase == RelationshipFarewellPhase.CAPTURING,
            snapped = snapBurstActive,
            onCaptured = RelationshipOverviewContinue(model),
            content = GridBlockScoreGrid(user, date)
        )

        // Visibility follows timelines.isEmpty(): an empty list fades the message in, any entry
        // fades it out. The layer lambda is remembered keyed on the scrollFraction State object,
        // so it is rebuilt only when a different State instance is passed, not when its value
        // changes.
        AnimatedVisibility(
            visible = timelines.isEmpty(),
            enter = fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
            exit = fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
            modifier = Modifier.graphicsLayer(
                remember(scrollFraction) { GraphicsLayerLambda2(27, scrollFraction) as GraphicsLayerScope.() -> Unit })
        ) {
            RecentInteractionsEmptyState()
        }
    }
}

/** Shown while the selected day has no interactions. */
@Composable
private fun RecentInteractionsEmptyState() {
    Text(stringResource(R.string.overview_day_empty), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}
