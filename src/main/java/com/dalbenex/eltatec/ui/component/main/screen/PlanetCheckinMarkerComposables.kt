/*
 * Draws the check-in marker as a GraphicEq icon tinted onSurface that fills its slot.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.ui.component.theme.FcColors

/**
 * The String argument is ignored, so every marker looks the same. A null contentDescription leaves
 * the icon unannounced by accessibility services.
 */
internal val planetCheckinMarkerLambda1: @Composable (String) -> Unit =
    {
        Icon(
            imageVector = Icons.Rounded.GraphicEq,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            tint = FcColors.onSurface,
        )
    }
