/*
 * Shows the profile's user tags as pill-shaped chips in a flow row, and tapping a chip opens that
 * chip's own dropdown menu. Each chip keeps an expanded flag in remembered state. Tapping sets the
 * flag, and the menu's dismiss callback clears it.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.UserProfileState
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.pillShape
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem

/** 관심사 태그 칩: 탭하면 태그별 드롭다운 메뉴를 연다. */
@Composable
private fun FlowRowScope.UserTagContent(
    profile: UserProfileState,
    model: MainViewModel,
) {
    // key(tag) ties each chip's remembered state to the tag value rather than its position, so a
    // reorder or removal does not carry an open menu over to another chip.
    profile.userTags.forEach { tag -> key(tag) {
        var isTagDropdownExpanded by remember { mutableStateOf(false) }
        // indication = null means a tap shows no ripple, and its only effect is setting the
        // expanded flag.
        Box(
            modifier =
                Modifier
                    .background(FcColors.shadow.copy(alpha = 0.03f), pillShape)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { isTagDropdownExpanded = true }
                    .padding(horizontal = FcSpacing.tight, vertical = FcSpacing.gridSeam),
            contentAlignment = Alignment.Center,
        ) {
            Text(tag.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FcFontWeight.medium, style = MaterialTheme.typography.bodyMedium)
            // The menu sits inside the chip's Box so that it anchors to that chip, and it stays
            // open until onDismissRequest resets the flag.
            FcDropdownMenu(
                expanded = isTagDropdownExpanded,
                onDismissRequest = { isTagDropdownExpanded = false },
                modifier = Modifier,
            ) {
                DropdownItem("Edit") { }
                DropdownItem("Delete") { }
            }
        }
    } }
}

/** A plain menu row labelled [label]. */
@Composable
private fun DropdownItem(label: String, onClick: () -> Unit) {
    // Wraps the label in Text and passes the click handler through unchanged.
    FcDropdownMenuItem(text = { Text(label) }, onClick = onClick)
}
