/*
 * Supplies accessibility semantics for the activity panel, plus a slider callback that turns a
 * privacy position into an H3 resolution. ActivityPanelSemantics offers expand and hide actions
 * based on the current panel state, and each action forwards a target state to
 * onColumnStateChanged. MainPanelCallback writes shared Compose state. On a new resolution it
 * either passes the last display location to onLocationSnapshot or marks a recentre as pending
 * until bootstrapping.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.stateDescription
import com.dalbenex.eltatec.location.AppLocationState
import com.eltatec.ui.component.main.screen.onLocationSnapshot
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel

/** 活动面板的无障碍语义：描述、状态，以及按当前面板状态提供的展开/隐藏自定义操作。 */
private class ActivityPanelSemantics(
    val description: String,
    val stateLabel: String,
    val expandLabel: String,
    val hideLabel: String,
    val panelState: ActivityPanelColumnState,
    val focusManager: FocusManager,
    val onPanelStateChange: Function1<ActivityPanelColumnState, Unit>,
    val context: Context,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(p1: SemanticsPropertyReceiver) {
        p1.contentDescription = description
        p1.stateDescription = stateLabel
        val expandAction = CustomAccessibilityAction(
            expandLabel,
            ActivityPanelActionHandler(panelState, focusManager, onPanelStateChange, context, 1),
        )
        // Expand is offered only when the panel is not Expanded, and hide only when it is not
        // Hidden, so any other state gets both actions.
        val expandActionOrNull = if (panelState == ActivityPanelColumnState.Expanded) null else expandAction
        val hideAction = CustomAccessibilityAction(
            hideLabel,
            ActivityPanelActionHandler(panelState, focusManager, onPanelStateChange, context, 2),
        )
        p1.customActions = listOfNotNull(
            expandActionOrNull,
            if (panelState != ActivityPanelColumnState.Hidden) hideAction else null,
        )
    }
}

/** 活动面板的无障碍自定义操作：[kind] 为 1 时展开面板，为 2 时隐藏面板。 */
private class ActivityPanelActionHandler(
    val panelState: ActivityPanelColumnState,
    val focusManager: FocusManager,
    val onPanelStateChange: Function1<ActivityPanelColumnState, Unit>,
    val context: Context,
    val kind: Int,
) : Function0<Boolean> {
    /**
     * Always reports the action as handled. Kind 1 targets Expanded, and any other kind targets
     * Hidden.
     */
    override fun invoke(): Boolean {
        val target = if (kind == 1) ActivityPanelColumnState.Expanded else ActivityPanelColumnState.Hidden
        onColumnStateChanged(panelState, focusManager, onPanelStateChange, context, target)
        return true
    }
}

/** 滑块位置映射为隐私级别；H3 分辨率变化后按当前状态刷新定位相关状态。 */
private class MainPanelCallback(
    val level: List<PlanetPrivacyLevel>,
    val factoredTargetRes: MutableIntState,
    val bootstrapped: MutableState<Boolean>,
    val lastLocation: State<AppLocationState>,
    val pendingLocationCenter: MutableState<Boolean>,
    val factoredGoToMapRequestEpochCount: MutableDoubleState,
    val goToMapRequestFactoredEpochCount: MutableDoubleState,
    val mapMovementAnchor: MutableState<Any?>,
) : Function1<Float, Unit> {
    override fun invoke(fraction: Float) {
        // Math.rint rounds halves to even, so 1.5 and 2.5 both give index 2. Values above
        // lastIndex are clamped, so 3.0 with three levels picks index 2.
        val index = Math.rint(fraction.toDouble()).toFloat().toInt().coerceAtMost(level.lastIndex)
        val next = level[index].h3Resolution
        val prev = factoredTargetRes.intValue
        // Positions that map to the same resolution write no state, so dragging within one level
        // does not trigger another recentre.
        if (prev == next) return
        factoredTargetRes.intValue = next
        if (bootstrapped.value) {
            val center = lastLocation.value.displayLocation
            // Once bootstrapped, the recentre stays pending only if a display location exists;
            // when there is none, the flag is cleared.
            pendingLocationCenter.value = center != null
            if (center != null) {
                onLocationSnapshot(bootstrapped, pendingLocationCenter, factoredGoToMapRequestEpochCount, goToMapRequestFactoredEpochCount, mapMovementAnchor, center)
            }
        } else {
            // Before bootstrapping there is no location step; only the pending flag is set.
            pendingLocationCenter.value = true
        }
    }
}
