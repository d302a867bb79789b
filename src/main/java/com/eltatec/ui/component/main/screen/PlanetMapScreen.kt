@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.ui.component.common.PlusOneRiseEffect
import com.dalbenex.eltatec.ui.component.common.entranceRimAccent
import com.dalbenex.eltatec.ui.component.common.LocalCascadeRevealed
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRimLight
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle

private val cardWidth = MapPreviewSize

private val MapDividerLeftMargin = 15.dp + FcSpacing.gridSeam

@Composable
fun CheckinActionPill(
    text: String,
    enabled: Boolean = true,
    textStyle: FcTextStyle = FcTextStyle.BOLD,
    accented: Boolean = true,
    showRipple: Boolean = true,
    onClick: () -> Unit
) {
    // Remembered so clickable keeps one interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val accentModifier = if (accented) {
        Modifier.entranceRimAccent(pillShape, 2.dp, LocalCascadeRevealed.current)
    } else {
        Modifier
    }
    Surface(
        modifier = Modifier
            .then(accentModifier)
            .then(if (accented) Modifier.shadowBehind(FcShadows.layer1Strong, pillShape) else Modifier)
            .clickable(
                interactionSource = interactionSource,
                indication = if (showRipple) ripple() else null,
                enabled = enabled,
                onClick = onClick
            ),
        shape = pillShape,
        color = FcColors.surface,
        shadowElevation = 0.dp,
        border = BorderStroke(2.dp, FcRimLight.rimLightColor(0.5f))
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = FcSpacing.gridSeam * 2, vertical = FcSpacing.gridSeam),
            color = FcColors.onSurface.copy(alpha = if (enabled) 1f else 0.4f),
            maxLines = 1,
            style = textStyle.textStyle()
        )
    }
}

@Composable
internal fun CheckinPlusOnePill(
    detail: CheckinDetail,
    viewModel: PlanetViewModel,
    onPlusOne: () -> Unit
) {
    val context = LocalContext.current
    // Keyed only on checkinCode, so local increments survive recomposition. plusRemaining is also
    // keyed on detail.plusRemaining, so a new value from detail replaces the local count.
    val selfWindowPlus = remember(detail.checkinCode) { mutableIntStateOf(detail.selfWindowPlus) }
    val plusRemaining = remember(detail.checkinCode, detail.plusRemaining) { mutableIntStateOf(detail.plusRemaining) }
    // Values of the "+1" effects that are still rising above the pill
    val risingPlusOnes = remember(detail.checkinCode) { mutableStateListOf<Int>() }
    Box(contentAlignment = Alignment.Center) {
        CheckinActionPill(
            text = "+1",
            textStyle = FcTextStyle.LARGE,
            accented = false,
            showRipple = false,
            onClick = {
                onPlusOne()
                if (plusRemaining.intValue > 0) {
                    selfWindowPlus.intValue += 1
                    plusRemaining.intValue -= 1
                    // Adds the new running count rather than 1, so each rising effect has a
                    // distinct value within one checkin; key(value) and remove(value) both rely on
                    // that.
                    risingPlusOnes.add(selfWindowPlus.intValue)
                    viewModel.plusOneCheckin(context, detail)
                }
            }
        )
        for (value in risingPlusOnes) {
            key(value) {
                // Remembered so the effect gets the same callback across recompositions; when
                // finished it removes its own value from the list.
                val onFinished = remember(risingPlusOnes, value) { { risingPlusOnes.remove(value); Unit } }
                PlusOneRiseEffect(value, value == 4, onFinished)
            }
        }
    }
}
