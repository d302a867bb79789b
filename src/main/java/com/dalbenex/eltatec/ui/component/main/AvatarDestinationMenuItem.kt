/*
 * Draws one navigation menu row with three parts in order: a fixed 8dp slot, a spacer and the
 * label text read from a string resource. The slot shows a filled circle only when the row's
 * destination equals the current destination.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

@Composable
fun AvatarDestinationMenuItem(
    @StringRes labelRes: Int,
    destination: NavigationDestination,
    currentDestination: NavigationDestination,
) {
    // Align text and ribbon properly.
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot keeps its 8dp size even when it is empty, so labels of selected and unselected
        // rows line up at the same horizontal position.
        Box(
            modifier = Modifier.size(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Selection depends only on equality of the two destinations passed in; no other state
            // is consulted.
            if (destination == currentDestination) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(FcColors.navigationRibbonIcon, shape = CircleShape),
                )
            }
        }

        // Fixed gap between the dot slot and the label; the FcSpacing.extraLine value serves as a
        // width here.
        Spacer(modifier = Modifier.width(FcSpacing.extraLine))

        Text(stringResource(labelRes))
    }
}
