/*
 * Shows a contact as a tappable column, with a bordered round avatar above the nickname, and calls
 * openMenu on a tap.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.AvatarName
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcRoundedAvatarWithBorder

@Composable
fun ContactAvatarMenuItem(user: User, size: Dp, openMenu: () -> Unit) {

    // Remembered so the same interaction source survives recomposition instead of being created
    // again on every pass.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    // Setting indication to null turns off the visual press feedback for the whole column while
    // keeping it clickable.
    Column (modifier = Modifier.clickable(indication = null, interactionSource = interactionSource, onClick = openMenu), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {

        FcRoundedAvatarWithBorder(avatarUrl = user.avatarImageUrl,
 size = size, onClick = openMenu)
        Spacer(modifier = Modifier.height(FcSpacing.compact))

        // The name's width comes from the avatar size through scaledDimension, so changing size
        // also changes how wide the name may be.
        AvatarName(name = user.nickname, modifier = Modifier.width(scaledDimension(size)))
    }
}
