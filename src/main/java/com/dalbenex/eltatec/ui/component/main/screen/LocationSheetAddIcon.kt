/*
 * Draws a centred rounded Add icon in the onBackground colour, sized through scaledDimension and
 * labelled with a string resource for accessibility.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

/**
 * selectedLabel is a plain value captured at construction, so a changed label needs a new
 * instance; enabledState is read during composition, so writes to it recompose the icon. Tint
 * alpha works out to 0.35 only when enabledState is true and selectedLabel is null, and to 1.0 in
 * the other three cases.
 */
class LocationSheetAddIcon(
    private val enabledState: MutableState<Boolean>,
    private val selectedLabel: String?,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The Box fills its parent, so the 24dp icon stays centred whatever size the caller gives
        // the slot.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Dimmed while selection is enabled but nothing has been picked yet.
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = stringResource(R.string.fc_profile_favorite_location_add),
                modifier = Modifier.size(scaledDimension(24.dp)),
                tint = FcColors.onBackground.copy(alpha = if (enabledState.value && selectedLabel == null) 0.35f else 1.0f),
            )
        }
    }
}
