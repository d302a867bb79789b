/*
 * Shows the chat contact's nickname above a status row made of an optional volume icon and a
 * caller-provided label. The caller picks both colors: nameColor styles the nickname, and
 * iconColor tints the icon and colors the label text. volumeLevel alone selects the icon and the
 * label's leading gap, so the two stay in step.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeDown
import androidx.compose.material.icons.automirrored.rounded.VolumeMute
import androidx.compose.material.icons.automirrored.rounded.VolumeOff
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.rounded.HeadsetMic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.scaledDimension

class VolumeStatusContent(
    private val state: ChatPresentationState,
    private val nameColor: Color,
    private val volumeLevel: Int,
    private val iconColor: Color,
    private val label: String
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
            // The column is at least a scaled 45dp tall and centers its two lines vertically
            // within that height, with 4dp between them.
            Column(
                modifier = Modifier.padding(start = FcSpacing.gridSeam, end = FcSpacing.tight).heightIn(min = scaledDimension(45.dp)),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = state.contactUser.nickname,
                    color = nameColor,
                    fontWeight = FcFontWeight.semiBold,
                    style = MaterialTheme.typography.bodyLarge
                )
                // Items sit vertically centered so the 13dp icon lines up with the bodySmall
                // label.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // One 13 by 13dp modifier is shared by every branch, so all five icons take
                    // the same box.
                    val iconSizeModifier = Modifier.width(13.dp).height(13.dp)
                    // Levels 1..5 each have an icon; other levels show only the label
                    when (volumeLevel) {
                        // Levels 1 to 4 step through speaker icons from off and mute to down and
                        // up. Every icon has a null content description, so accessibility services
                        // read only the label.
                        1 -> Icon(Icons.AutoMirrored.Rounded.VolumeOff, null, modifier = iconSizeModifier, tint = iconColor)
                        2 -> Icon(Icons.AutoMirrored.Rounded.VolumeMute, null, modifier = iconSizeModifier, tint = iconColor)
                        3 -> Icon(Icons.AutoMirrored.Rounded.VolumeDown, null, modifier = iconSizeModifier, tint = iconColor)
                        4 -> Icon(Icons.AutoMirrored.Rounded.VolumeUp, null, modifier = iconSizeModifier, tint = iconColor)
                        // Level 5 switches from a speaker to a headset icon.
                        5 -> Icon(Icons.Rounded.HeadsetMic, null, modifier = iconSizeModifier, tint = iconColor)
                    }
                    // Start padding is 4dp only when an icon precedes the label. For a level such
                    // as 0 or 6, no icon is drawn and the padding is 0dp, so the label sits flush
                    // at the row start.
                    Text(
                        text = label,
                        color = iconColor,
                        fontWeight = FcFontWeight.medium,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(start = if (volumeLevel in 1..5) 4.dp else 0.dp)
                    )
                }
            }
    }
}
