/*
 * Renders each of the profile's user tags as a pill-shaped chip. Tapping a chip toggles a dropdown
 * whose one item deletes that tag through the view model and closes the menu. Each chip remembers
 * its own expanded flag, so opening one menu leaves the others closed.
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.UserProfileState
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.pillShape

internal class SettingScreenTagUpdateFlow(private val profile: UserProfileState, private val model: MainViewModel) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // These remember calls have no key and are matched by position in the loop, so a reordered
        // userTags can leave an expanded flag on a different tag.
        profile.userTags.forEach { tag ->
            val expanded = remember { mutableStateOf(false) }
            val interactionSource = remember { MutableInteractionSource() }
            // indication is null, so taps show no ripple. padding comes after clickable, so the
            // padded area is tappable too.
            Box(modifier = Modifier.background(FcColors.shadow.copy(alpha = 0.03f), pillShape).clickable(interactionSource = interactionSource, indication = null) { expanded.value = !expanded.value }.padding(horizontal = FcSpacing.gridSeam * 2, vertical = FcSpacing.gridSeam), contentAlignment = Alignment.Center) {
                Text(tag.title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FcFontWeight.medium, style = MaterialTheme.typography.titleLarge)
                // The second argument only clears expanded, closing the menu without touching the
                // tag.
                FcDropdownMenu(expanded.value, { expanded.value = false }, Modifier) {
                    FcDropdownMenuItem(tagDeleteLabel, {
                        // The chip stays on screen for as long as profile.userTags still holds
                        // this tag.
                        model.deleteTag(tag)
                        expanded.value = false
                    })
                }
            }
        }
    }
}
