/*
 * Provides a top-bar control: a clickable square holding a tinted icon pinned to one top corner.
 * The tap target and icon size both go through the app's dimension scaling, so they stay
 * proportional.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

/**
 * Default icon size, used unless the caller passes another.
 */
val activityPanelTopIconSize = 30.dp

/**
 * Top-bar icon control with a 45dp tap target; the icon sits in the top start or top end corner.
 */
@Composable
@JvmName("ActivityPanelTopControl_hGBTI10")
fun ActivityPanelTopControl(
    icon: ImageVector,
    contentDescription: String,
    alignEnd: Boolean = false,
    iconSize: Dp = activityPanelTopIconSize,
    onClick: () -> Unit,
) {
    // Remembered so the same interaction source lasts across recompositions of this control.
    val interactionSource = remember { MutableInteractionSource() }
    Box(
        modifier = Modifier
            .size(scaledDimension(45.dp))
            .clickable(interactionSource, null, role = Role.Button, onClick = onClick),
        contentAlignment = if (alignEnd) Alignment.TopEnd else Alignment.TopStart,
    ) {
        // The description goes to the icon rather than the box, so it describes the control's
        // image for accessibility.
        Icon(
            icon,
            contentDescription,
            modifier = Modifier.size(scaledDimension(iconSize)),
            tint = FcColors.onBackground,
        )
    }
}
