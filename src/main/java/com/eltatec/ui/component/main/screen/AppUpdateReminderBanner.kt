/*
 * Draws a full-width, tappable yellow banner that reminds the user to update the app, with a
 * vector arrow icon beside one line of text. The icon is built once from a path and tinted black.
 * Tapping anywhere on the coloured area builds an AppUpdateAction from the current context and 0,
 * then invokes it. No ripple is shown on press.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.readableWidth
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.shadowBehind

/**
 * Built lazily on first access, then reused for every composition. The black path fill is replaced
 * by the Icon tint.
 */
private val appUpdateSymbol: ImageVector by lazy {
    ImageVector.Builder(
        name = "AppUpdateReminderArrowUpRight",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).path(
        fillAlpha = 1f,
        stroke = null,
        strokeAlpha = 1f,
        strokeLineWidth = 1f,
        strokeLineCap = StrokeCap.Butt,
        strokeLineJoin = StrokeJoin.Miter,
        strokeLineMiter = 1f,
        pathFillType = PathFillType.NonZero,
        fill = SolidColor(Color.Black),
    ) {
        moveTo(19.25f, 5.75f)
        lineTo(19.25f, 4.751f)
        lineTo(7.75f, 15.655f)
        lineTo(7.75f, 16.847f)
        horizontalLineTo(18.25f)
        verticalLineTo(17.847f)
        horizontalLineTo(6.25f)
        verticalLineTo(6.85f)
        horizontalLineTo(7.25f)
        verticalLineTo(16.846f)
        lineTo(18.42f, 6.09f)
        lineTo(18.42f, 5.749f)
        close()
    }.build()
}

@Composable
fun AppUpdateReminderBanner() {
    val context = LocalContext.current
    val shape = createSquircleShape(FcSpacing.tight)
    val isDarkSurface = SolarThemeController.activePhase.isDark
    // Black in both the light and the dark phase; only the background yellow depends on the phase.
    val foreground = Color.Black
    // The icon is the text size scaled by 1.2. At font scale 1, 17sp converts to 17dp, which gives
    // 20.4dp. Larger font scales grow the icon along with the text.
    val contentIconSize = with(LocalDensity.current) { 17.sp.toDp() } * 1.2f
    // Modifier order matters here. The outer padding keeps the page margin outside the shadow.
    // Clip comes before background, so the fill follows the squircle. Clickable sits before the
    // inner padding, so the whole coloured area takes taps, not just the content. Indication is
    // null, so presses show no ripple.
    Row(
        modifier =
            Modifier
                .zIndex(1f)
                .readableWidth()
                .padding(FcSpacing.pageMargin)
                .shadowBehind(FcShadows.layer2, shape)
                .fillMaxWidth()
                .clip(shape)
                .background(if (isDarkSurface) Color(0xFFFFD600) else Color(0xFFFFCC00))
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    role = Role.Button,
                    onClick = { AppUpdateAction(context, 0)() },
                )
                .padding(FcSpacing.tight),
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.compact, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The description is null because the text beside the icon already carries the message.
        Icon(
            imageVector = appUpdateSymbol,
            contentDescription = null,
            modifier = Modifier.size(contentIconSize),
            tint = foreground,
        )
        // The 22sp line height and includeFontPadding false set the row height from the text
        // metrics alone, with no extra platform font padding.
        Text(
            text = stringResource(R.string.home_update_reminder),
            color = foreground,
            style =
                TextStyle(
                    fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.SansSerif,
                    letterSpacing = 0.sp,
                    lineHeight = 22.sp,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                ),
        )
    }
}
