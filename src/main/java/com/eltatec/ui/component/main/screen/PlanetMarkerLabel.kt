/*
 * Draws the map label for one planet marker: a rounded plate with an optional badge row, a symbol
 * and title row and an expandable caption, and below it a stamp sticker, a numbered stamp circle
 * or a plain dot. Screen width, the current solar phase and the named planet colour decide text
 * sizes, text colour and whether plate or title is painted with the gradient from
 * planetMarkerBrush. planetMarkerBrush turns one accent colour into a two-stop gradient by calling
 * adjustedHSV twice on the same HSV triple. When hasCollision is set, the plate fades, shrinks,
 * blurs and stops taking taps, while the stamp or dot below keeps showing.
 */
package com.eltatec.ui.component.main.screen

import android.graphics.Color as AndroidColor
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.rounded.GraphicEq
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.data.model.websocket.PlanetIconAnimation
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.ui.component.theme.shadowBehind
import com.dalbenex.eltatec.ui.component.theme.textStyle
import kotlin.math.max

/**
 * Every input is read on each composition, and only colorName is memoized, so a caller changes the
 * label just by passing new values. onClick is shared by the plate, the stamp hit box and the
 * accessibility click action. emojiStampCount being non-null decides both the accessibility shape
 * of the label and whether a stamp or a dot is drawn below it.
 */
@Composable
internal fun PlanetMarkerLabel(
    badge: String?,
    title: String,
    emoji: String = "",
    colorName: String = "",
    caption: String = "",
    expanded: Boolean = false,
    symbolAnimation: PlanetIconAnimation? = null,
    animationsEnabled: Boolean = true,
    canAnimateSymbols: Boolean = true,
    emojiStampCount: Int? = null,
    emojiStickerId: String? = null,
    hasCollision: Boolean = false,
    isCurrentPlanet: Boolean = false,
    badgeDescription: String? = null,
    badgeChecked: Boolean = false,
    symbolDescription: String? = title,
    voiceEnabled: Boolean = false,
    onClick: () -> Unit
) {
    val density = LocalDensity.current
    // 600dp is the width that splits phone and tablet sizing for every font size and width limit
    // below.
    val isTablet = LocalConfiguration.current.screenWidthDp >= 600
    val stampDiameter = scaledDimension(20.dp)
    // The result may be null, and then the stamp below falls back to a numbered circle when a
    // count exists.
    val emojiStamp = rememberPlanetStickerArt(
        emojiStickerId,
        emojiStampCount,
        scaledDimension(25.dp).value,
    )
    // The gap between plate and stamp is moved by the sticker's topExtent minus half its side. For
    // example topExtent 20 and side 30 give 20 + 12 − 15 = 17dp; with no sticker the gap is 12dp.
    val topArtworkInset = emojiStamp?.let { it.topExtent + 12f - it.side / 2f } ?: 12f
    // findColorByName runs again only when colorName changes; a null result means no accent
    // colour, which selects the neutral surface and text colours below.
    val planetColor = remember(colorName) { findColorByName(colorName) }
    // The palette entry stores its colour as a number that is converted to a Compose Color by its
    // ARGB bits.
    val accentColor = planetColor?.let { Color(it.argb.toInt()) }
    // The current planet gets the smaller title: 11sp on a phone and 15sp on a tablet, against
    // 15sp and 17sp for other planets.
    val titleFontSize = if (isCurrentPlanet) {
        if (isTablet) 15 else 11
    } else {
        if (isTablet) 17 else 15
    }
    val baseTextStyle = FcTextStyle.NORMAL.textStyle()
    // Line height is 1.3 times the font size, so a 15sp title gets a 19.5sp line.
    val titleStyle = baseTextStyle.copy(
        fontSize = titleFontSize.sp,
        fontWeight = if (isCurrentPlanet && isTablet) FontWeight.Normal else FontWeight.SemiBold,
        lineHeight = (titleFontSize * 1.3f).sp,
    )
    val metaFontSize = if (isTablet) 12 else 11
    val metaStyle = FcTextStyle.SMALL.textStyle().copy(
        fontSize = metaFontSize.sp,
        fontWeight = if (isTablet) FontWeight.Normal else FontWeight.SemiBold,
        lineHeight = (metaFontSize * 1.3f).sp,
    )
    // The width limit is given in sp and then converted, so it grows with the user's font scale:
    // 160sp on a phone, 240sp on a tablet.
    val maxLabelWidth = with(density) { (if (isTablet) 240 else 160).sp.toDp() }
    // Sizing the symbol in sp units keeps it as tall as one title glyph at any font scale.
    val symbolIconSize = with(density) { titleFontSize.sp.toDp() }
    val currentSolarPhase = SolarThemeController.activePhase
    // White text is used only in a light phase when an accent exists and the palette entry does
    // not set usesDarkInk to true; this matches the case where the plate is filled with the accent
    // gradient. Every other case uses onSurface on the plain surface plate.
    val labelTextColor = if (
        !currentSolarPhase.isDark &&
        accentColor != null &&
        planetColor?.usesDarkInk != true
    ) {
        Color.White
    } else {
        FcColors.onSurface
    }
    // In a dark phase the accent moves from the plate to the title and symbol, which are painted
    // with the highlighted gradient.
    val symbolBrush = if (accentColor != null && currentSolarPhase.isDark) {
        planetMarkerBrush(accentColor, true)
    } else {
        null
    }
    // A current planet without a badge holds one title line, so its shape size is half the plate
    // height. That height is the 12dp of top and bottom padding plus the line height plus 2sp. On
    // a phone at font scale 1 this is (12 + 14.3 + 2) / 2 ≈ 14.15dp.
    val markerShape = if (isCurrentPlanet && badge == null) {
        val labelHeight = titleStyle.lineHeight.value
        createSquircleShape((12.dp + with(density) { (labelHeight + 2).sp.toDp() }) / 2f)
    } else {
        createSquircleShape(FcSpacing.tight / 2)
    }

    // The outer column stacks the plate above the stamp or dot, spaced by topArtworkInset.
    Column(
        verticalArrangement = Arrangement.spacedBy(topArtworkInset.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = Modifier.then(
            if (emojiStampCount != null) {
                // With a stamp count, all child semantics are replaced by one node. It reads as
                // title plus count and has a click action that calls onClick and returns true to
                // report that the click was handled.
                Modifier.clearAndSetSemantics {
                    contentDescription = "${title}, ${emojiStampCount}개의 공감"
                    this.onClick {
                        onClick()
                        true
                    }
                }
            } else {
                // Without a count, children keep their own semantics but merge into one focusable
                // node.
                Modifier.semantics(mergeDescendants = true) {}
            }
        )
    ) { 
        // A light phase with an accent fills the plate with the unhighlighted gradient; any other
        // case uses the surface colour.
        val labelBackgroundModifier = if (!currentSolarPhase.isDark && accentColor != null) {
            Modifier.background(
                brush = planetMarkerBrush(accentColor, highlighted = false),
                shape = markerShape,
            )
        } else {
            Modifier.background(FcColors.surface, markerShape)
        }
        // The source is remembered so the same instance serves the plate across recompositions.
        val labelInteractionSource = remember {
            MutableInteractionSource()
        }
        // Alpha, scale and blur run on separate animations, so a collision toggle fades, shrinks
        // and blurs the plate at once rather than hiding it in one step.
        val seriesAlpha by animateFloatAsState(
            targetValue = if (hasCollision) 0f else 1f,
            animationSpec = tween(
                durationMillis = FcMotion.mediumMovementDurationMillis,
            ),
            label = "seriesPlateAlpha",
        )
        // Moving into a collision uses no bounce; coming back out uses a gentle one.
        val seriesScale by animateFloatAsState(
            targetValue = if (hasCollision) 0.92f else 1f,
            animationSpec = FcMotion.springSpecMediumDefault(
                FcMotion.mediumMovementDurationMillis,
                if (hasCollision) FcMotion.Bounce.None else FcMotion.Bounce.Gentle,
            ),
            label = "seriesPlateScale",
        )
        
        // Blur reaches its 2dp target in half the time of the fade.
        val blurAmount by animateFloatAsState(
            targetValue = if (hasCollision) 2f else 0f,
            animationSpec = tween(
                durationMillis = FcMotion.mediumMovementDurationMillis / 2,
            ),
            label = "seriesPlateBlur"
        )

        // Modifier order matters here: the layer transform and blur apply to everything below them
        // in the chain. Clickable comes before padding, so taps on the padding also count.
        // animateContentSize sits last, so badge or caption changes resize the plate smoothly.
        Column(
            verticalArrangement = Arrangement.spacedBy(1.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .graphicsLayer {
                    // State is read inside the layer block, so changes to these values update the
                    // layer properties.
                    alpha = seriesAlpha
                    scaleX = seriesScale
                    scaleY = seriesScale
                }
                .blur(radius = blurAmount.dp)
                .shadowBehind(FcShadows.layer2Strong, markerShape)
                .then(labelBackgroundModifier)
                .clickable(
                    interactionSource = labelInteractionSource,
                    indication = null,
                    enabled = !hasCollision,
                    onClick = onClick
                )
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .animateContentSize(
                    animationSpec = FcMotion.springSpecMediumDefault(
                        FcMotion.smallMovementDurationMillis
                    )
                )
        ) {
            // The badge row appears only for a non-null badge, and an empty string still draws an
            // empty row.
            if (badge != null) {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = if (badgeDescription == null) {
                        Modifier
                    } else {
                        // When a description is given, it replaces the badge text and check icon
                        // for accessibility readers.
                        Modifier.clearAndSetSemantics {
                            contentDescription = badgeDescription
                        }
                    }
                ) {
                    // Badge text and tick use the label colour at 60 percent of its own alpha, so
                    // they recede next to the title.
                    Text(
                        text = badge,
                        style = metaStyle,
                        color = labelTextColor.copy(alpha = labelTextColor.alpha * 0.6f),
                        maxLines = 1,
                    )
                    // The tick is sized to the badge font size in dp and carries no description of
                    // its own.
                    if (badgeChecked) {
                        Icon(
                            imageVector = Icons.Filled.Check,
                            contentDescription = null,
                            tint = labelTextColor.copy(alpha = labelTextColor.alpha * 0.6f),
                            modifier = Modifier.size(with(density) { metaFontSize.sp.toDp() })
                        )
                    }
                }
            }
            // Symbol and title sit on one row, spaced by half the tight spacing.
            Row(
                horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight / 2),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank emoji skips the symbol entirely, including its description.
                if (emoji.isNotBlank()) {
                    val emojiPainter = resolveIcon(
                        Icons.Filled.Circle,
                        emoji,
                    )
                    // Symbol animation runs only when both animation flags are true. A null
                    // description becomes an empty string.
                    PlanetSymbolIcon(
                        emojiPainter,
                        symbolAnimation,
                        animationsEnabled && canAnimateSymbols,
                        Modifier.size(symbolIconSize),
                        labelTextColor,
                        symbolDescription.orEmpty(),
                        symbolBrush,
                    )
                }
                // The title is drawn either with the dark-phase gradient brush or with the solid
                // label colour, never both.
                val titleSpanStyle = titleStyle.merge(
                    symbolBrush?.let { brush ->
                        TextStyle(brush = brush)
                    } ?: TextStyle(color = labelTextColor),
                )
                // A brush-painted title has no solid colour, so the voice icon falls back to
                // labelTextColor.
                val effectiveTextColor = if (symbolBrush != null) {
                    labelTextColor
                } else {
                    titleSpanStyle.color.takeIf { it != Color.Unspecified }
                        ?: labelTextColor
                }
                // The current planet gets a wrapping centred title. Other planets get a
                // single-line marquee.
                if (isCurrentPlanet) {
                    // The inline key "voiceMark" must match the key in inlineContent below.
                    // "[voice]" is the text used where the icon cannot be drawn.
                    val annotatedTitle = if (voiceEnabled) {
                        buildAnnotatedString {
                            appendInlineContent("voiceMark", "[voice]")
                            append(' ')
                            append(title)
                        }
                    } else {
                        AnnotatedString(title)
                    }
                    // Collapsed, the title stops at two lines with an ellipsis; expanded, it has
                    // no line limit.
                    val maxLines = if (expanded) Int.MAX_VALUE else 2
                    // The placeholder is 1.1em wide and 1em tall, so the icon scales with the
                    // title font size and sits centred on the text line.
                    val inlineContent = if (voiceEnabled) {
                        mapOf(
                            "voiceMark" to InlineTextContent(
                                placeholder = Placeholder(
                                    width = 1.1.em,
                                    height = 1.em,
                                    placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
                                ),
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.GraphicEq,
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    tint = effectiveTextColor,
                                )
                            },
                        )
                    } else {
                        emptyMap()
                    }
                    // Passing Color.Unspecified lets the colour or brush in titleSpanStyle decide
                    // how the title is painted.
                    Text(
                        text = annotatedTitle,
                        style = titleSpanStyle,
                        color = Color.Unspecified,
                        maxLines = maxLines,
                        overflow = TextOverflow.Ellipsis,
                        textAlign = TextAlign.Center,
                        inlineContent = inlineContent,
                        modifier = Modifier.widthIn(
                            max = maxLabelWidth,
                        ),
                    )
                } else {
                    // With no inline content, the voice icon is drawn as a separate element before
                    // the marquee, at the symbol size.
                    if (voiceEnabled) {
                        Icon(
                            imageVector = Icons.Rounded.GraphicEq,
                            contentDescription = null,
                            tint = effectiveTextColor,
                            modifier = Modifier.size(symbolIconSize),
                        )
                    }
                    // The marquee gets the same width limit and the general animation flag, not
                    // the symbol flag.
                    PlanetMarkerMarquee(
                        title,
                        titleSpanStyle,
                        maxLabelWidth,
                        animationsEnabled,
                    )
                }
            }
            // The caption shows only when the label is expanded and the caption is not empty. It
            // fades linearly in both directions while the plate animates its size.
            AnimatedVisibility(
                visible = expanded && caption.isNotEmpty(),
                enter = fadeIn(
                    animationSpec = tween(
                        durationMillis = FcMotion.smallMovementDurationMillis,
                        easing = LinearEasing,
                    ),
                ),
                exit = fadeOut(
                    animationSpec = tween(
                        durationMillis = FcMotion.smallMovementDurationMillis,
                        easing = LinearEasing,
                    ),
                ),
            ) {
                // Caption line height is 1.3 times its font size: 12sp gives 15.6sp and 15sp gives
                // 19.5sp.
                Text(
                    text = caption,
                    style = FcTextStyle.NORMAL.textStyle().copy(
                        fontSize = (if (isTablet) 15 else 12).sp,
                        lineHeight = (if (isTablet) 19.5f else 15.6f).sp,
                    ),
                    color = labelTextColor,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .padding(top = 4.dp)
                        .widthIn(max = maxLabelWidth),
                )
            }
        }
        // The stamp art is drawn only when a count exists and the sticker resolved; a count
        // without art falls to the numbered circle.
        if (emojiStampCount != null && emojiStamp != null) {
            Box(
                modifier = Modifier.size(emojiStamp.side.dp),
                contentAlignment = Alignment.Center,
            ) {
                PlanetEmojiSticker(emojiStamp, emojiStamp.side)
                // Only a centred stampDiameter area of the sticker takes taps, with no ripple.
                Box(
                    modifier = Modifier
                        .size(stampDiameter)
                        .clickable(
                            interactionSource = remember {
                                MutableInteractionSource()
                            },
                            indication = null,
                            onClick = onClick
                        )
                )
            }
        } else if (emojiStampCount != null) {
            // The count is shown in surface-coloured text on an onSurface circle, the reverse of
            // the plate colours.
            Box(
                modifier = Modifier
                    .size(stampDiameter)
                    .shadowBehind(FcShadows.layer1, CircleShape)
                    .background(FcColors.onSurface, CircleShape)
                    .clickable(
                        interactionSource = remember {
                            MutableInteractionSource()
                        },
                        indication = null,
                        onClick = onClick
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Tabular figures keep the digits the same width, so a count change does not shift
                // the text.
                Text(
                    text = emojiStampCount.toString(),
                    style = metaStyle.copy(
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        fontFeatureSettings = "tnum",
                    ),
                    color = FcColors.surface,
                    maxLines = 1,
                )
            }
        } else {
            // Without a count, a 9dp dot marks the planet's point.
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(FcColors.onSurface, CircleShape),
            )
        }
    }
}

/**
 * Both stops start from the accent's HSV values. The first shifts hue down by 0.03 of a turn,
 * keeps 80 percent saturation and adds 0.15 brightness. The second shifts hue up by 0.02. For HSV
 * (200, 0.6, 0.5), unhighlighted gives (189.2, 0.48, 0.65) to (207.2, 0.6, 0.45). Highlighted
 * raises brightness to at least 0.85, giving stops at 1.0 and 0.85.
 */
fun planetMarkerBrush(
    accent: Color,
    highlighted: Boolean,
): Brush {
    // colorToHSV fills this array with hue in degrees and saturation and value in the 0 to 1
    // range.
    val hsvComponents = FloatArray(3)
    AndroidColor.colorToHSV(accent.toArgb(), hsvComponents)
    // Highlighting only lifts dark accents: a brightness already above 0.85 is kept unchanged.
    val valueFloor = if (highlighted) max(hsvComponents[2], 0.85f) else hsvComponents[2]
    // With no offsets given, the gradient runs from the top-left to the bottom-right corner of the
    // painted area.
    return Brush.linearGradient(
        colors = listOf(
            adjustedHSV(
                hsv = hsvComponents,
                color = accent,
                hueDelta = -0.03f,
                saturationScale = 0.80f,
                valueFloor = valueFloor + 0.15f,
            ),
            adjustedHSV(
                hsv = hsvComponents,
                color = accent,
                hueDelta = 0.02f,
                saturationScale = 1.00f,
                valueFloor = if (highlighted) valueFloor else (valueFloor * 0.90f),
            ),
        ),
    )
}

/**
 * hueDelta is a fraction of a full turn. Adding 360 before the modulo keeps the hue in the 0 to
 * 360 range: 5° with −0.03 gives 354.2°, and 355° with +0.02 gives 2.2°. valueFloor is clamped to
 * 0 to 1 and used directly as the value. Only alpha is taken from color, and the hsv array is read
 * but not changed.
 */
fun adjustedHSV(
    hsv: FloatArray,
    color: Color,
    hueDelta: Float,
    saturationScale: Float,
    valueFloor: Float,
): Color =
    Color.hsv(
        hue = (hsv[0] + (hueDelta * 360f) + 360f) % 360f,
        saturation = (hsv[1] * saturationScale).coerceIn(0f, 1f),
        value = valueFloor.coerceIn(0f, 1f),
        alpha = color.alpha,
    )
