/*
 * Shows the current user's public information inside a full-size squircle card with no padding.
 * The card's avatar slot holds a profile avatar reveal sized from the given width. The view model
 * supplies both the user and any uploaded avatar, and the uploaded avatar is passed on only when
 * its account code matches that user.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.chat.ChatUiHelpers
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.FcCard
import com.eltatec.ui.component.main.screen.ProfileAvatarReveal
import com.eltatec.ui.component.main.screen.PublicInformationCard

/**
 * maxWidth is a plain Float that is read as dp, both when it is passed to the card and when the
 * avatar is sized.
 */
internal class PublicInformationScreenBody(
    private val maxWidth: Float,
    private val model: MainViewModel
) {


    @Composable
    fun Content() {
        FcCard(
            modifier = Modifier.fillMaxSize(),
            outerPadding = 0.dp,
            innerPadding = 0.dp,
            shape = createSquircleShape(FcRadii.personCard),
            backgroundColor = FcColors.surface
        ) {
        PublicInformationCard(maxWidth.dp, model.observableUser) {
            // The avatar side is the width less compact padding on both sides, so 200 dp with 8 dp
            // padding gives 184 dp, with 0 handed to the helper as the lower bound; the background
            // is onSurface at 1/32 opacity.
            ProfileAvatarReveal(
                imageUrl = model.observableUser.avatarImageUrl.orEmpty(),
                uploadedAvatar = model.uploadedProfileAvatar.takeIf {

                    // An uploaded avatar whose account code differs from the shown user's code
                    // becomes null here, so it is not passed on for that user.
                    it?.accountCode == model.observableUser.userCode
                },
                modifier = Modifier
                    .padding(FcSpacing.compact)
                    .size(ChatUiHelpers.clampDpAtLeast(0f, (maxWidth
 - (FcSpacing.compact * 2).value).dp) as Dp)
                    .clip(createSquircleShape(FcRadii.bento))
                    .background(
                        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.03125f),
                    )
            )
            }
        }
    }
}
