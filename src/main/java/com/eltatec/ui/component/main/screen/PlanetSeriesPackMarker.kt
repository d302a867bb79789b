/*
 * Draws a circular map marker for a series pack. The marker shows an avatar image inset by a thin
 * border inside a shadowed circle, with a member-count badge pinned past the top-end corner. The
 * outer Box replaces all child semantics with one button node. That node's description is a plural
 * string built from memberCount, and its accessibility click calls the same onClick as the visible
 * surface. The border and badge sizes come from scaledDimension, so they scale together with the
 * marker.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind

/** 시리즈 팩 대표 마커. 아바타 위에 멤버 개수를 배지로 보여 준다. */
@Composable
fun PlanetSeriesPackMarker(
    avatarImage: State<PlanetAvatarImageState>,
    pack: PlanetPostLayout.Pack,
    onClick: () -> Unit,
) {
    val markerSize = scaledDimension(64.dp)
    // The border is one sixteenth of the marker: at an unscaled 64.dp it is 4.dp, which leaves a
    // 56.dp avatar.
    val borderWidth = markerSize / 16
    val badgeSize = scaledDimension(24.dp)
    val context = LocalContext.current
    // memberCount is passed twice, once to choose the plural form and once as the format argument
    // inside the string.
    val packDescription = context.resources.getQuantityString(
        R.plurals.series_pack_content_description,
        pack.memberCount,
        pack.memberCount,
    )
    Box(
        modifier = Modifier
            .size(markerSize)
            .clearAndSetSemantics {
                // clearAndSetSemantics hides the Surface's clickable node and the badge text, so a
                // screen reader meets a single labelled button instead of nested parts.
                contentDescription = packDescription
                role = Role.Button
                this.onClick {
                    onClick()
                    // Returning true reports the accessibility click as handled.
                    true
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The remembered interaction source keeps press state across recompositions, and a null
        // indication means a press draws no ripple.
        Surface(
            modifier = Modifier
                .size(markerSize)
                .shadowBehind(FcShadows.layer1, CircleShape)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                ),
            shape = CircleShape,
            color = FcColors.surface,
        ) {
            Box(
                modifier = Modifier.padding(borderWidth),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar is the marker size minus the border on both sides, so it fills
                // exactly the space left by the padding.
                PlanetAvatarImage(
                    state = avatarImage,
                    modifier = Modifier
                        .size(markerSize - borderWidth * 2)
                        .clip(CircleShape),
                )
            }
        }
        // The badge is drawn after the Surface, so it paints on top of it, and the offset moves it
        // 3.dp right and 3.dp up beyond the marker's box. defaultMinSize keeps a single digit in a
        // badgeSize circle, while the horizontal padding lets longer counts widen into a pill.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 3.dp, y = (-3).dp)
                .defaultMinSize(minWidth = badgeSize, minHeight = badgeSize)
                .shadowBehind(FcShadows.layer1, CircleShape)
                .background(FcColors.surface, CircleShape)
                .padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Tabular figures give every digit the same width, so the badge width depends only on
            // the number of digits.
            Text(
                text = pack.memberCount.toString(),
                color = FcColors.onSurface,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall.copy(
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    fontFeatureSettings = "tnum",
                ),
            )
        }
    }
}
