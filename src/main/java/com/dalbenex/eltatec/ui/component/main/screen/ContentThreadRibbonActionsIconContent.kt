/*
 * Draws the icon for a thread ribbon action: a rounded delete outline when isDelete is true,
 * otherwise the auto-mirrored reply arrow.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Reply
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class ContentThreadRibbonActionsIconContent(
    private val isDelete: Boolean
) {
    @Composable
    operator fun invoke() {
        // A null content description marks the icon as decorative, so accessibility services
        // announce no label for it.
        Icon(
            if (isDelete) Icons.Rounded.DeleteOutline else Icons.AutoMirrored.Rounded.Reply,
            null
        )
    }
}
