/*
 * Draws one ribbon marker: an 8dp box that holds a filled circle in the ribbon icon colour only
 * for the selected page.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex
import com.dalbenex.eltatec.ui.component.theme.FcColors

@Composable
private fun PersonalPageRibbonBox(
    current: PersonalPageIndex,
    selected: PersonalPageIndex
) {
    // The outer box keeps its 8dp size even when empty, so every page takes the same space in the
    // ribbon whether selected or not.
    Box(
        modifier = Modifier.size(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        if (current == selected) {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(
                        color = FcColors.navigationRibbonIcon,
                        shape = CircleShape
                    )
            )
        }
    }
}
