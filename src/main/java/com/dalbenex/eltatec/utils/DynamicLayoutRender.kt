/*
 * Renders one DynamicLayout element tree in Compose, turning each layout into a DynamicLayoutNode
 * and drawing it with a matching element composable. Stack nodes recurse through
 * DynamicLayoutStackContent, which gives each child its own node path and lets
 * DynamicLayoutMeasurePolicy place the children in a SubcomposeLayout. Every element reads its
 * settings (scale factor, presentation mode, palette, media sizes, callbacks) from composition
 * locals, so the render context must be provided above the first call. In measurement passes and
 * static video previews, media elements become plain spacers sized from known media sizes. The
 * post header adds a tappable label with a dropdown of profile and square actions, plus an
 * optional series capsule.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcTextShadowToken
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.cardShapeHalf
import com.dalbenex.eltatec.ui.component.theme.fontFamilySimplifedChinese
import com.dalbenex.eltatec.ui.component.theme.resolve

/**
 * Without a provider, the default playback context applies.
 */
val LocalDynamicLayoutPlaybackContext = compositionLocalOf { DynamicLayoutPlaybackContext() }
/**
 * Reading this local without a provider throws, and every element composable below reads it, so
 * the whole tree must sit under a CompositionLocalProvider for it.
 */
val LocalDynamicLayoutRenderContext = compositionLocalOf<DynamicLayoutRenderContext> {
    error("DynamicLayoutRenderContext not provided")
}

/**
 * Entry point for one element, called for the root and again for each child of a stack or grid
 * pin. Width and height are in dp as floats; negative widths are drawn as zero, and a height of 0
 * means unbounded.
 */
@Composable
fun DynamicLayoutElementContent(
    dynamicLayout: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float,
) {
    // The node is rebuilt only when the layout object changes; if building it throws, the element
    // becomes Unsupported and draws nothing, so one bad element does not break the whole tree.
    val node = remember(dynamicLayout) {
        runCatching { createLayoutNode(dynamicLayout) }.getOrElse { DynamicLayoutNode.Unsupported }
    }
    val context = LocalDynamicLayoutRenderContext.current
    // Measurement passes and static video previews only reserve the media's space.
    if (context.measurementOnly || (context.presentation.isStatic && node is DynamicLayoutNode.Video)) {
        // A null size means the media size is unknown; the code then falls through and renders the
        // real element even in a measurement pass.
        val mediaSize = resolveSize(node, context.mediaSizes)
        if (mediaSize != null) {
            val (originWidth, originHeight) = mediaSize
            // The corner radius is scaled by the same factor as the rest of the layout before it
            // is used to work out the spacer height.
            val scaledCornerRadiusDp = context.scaleFactor * getCornerRadius(node, context.mediaAlignsWithText)
            val measuredHeight = computeScaledWidth(
                width,
                originWidth.toFloat(),
                originHeight.toFloat(),
                scaledCornerRadiusDp
            )
            // The spacer takes the media's footprint; static video previews get a black box, while
            // measurement passes stay transparent.
            Spacer(
                modifier = modifier
                    .width(if (width < 0) 0.dp else width.dp)
                    .height(measuredHeight.dp)
                    .then(
                        if (context.measurementOnly) Modifier else Modifier.background(Color.Black)
                    )
            )
            return
        }
    }
    // Each node kind maps to exactly one element composable; the three stack kinds differ only in
    // the zStack and alignWithText flags they pass on.
    when (node) {
        DynamicLayoutNode.BackToFrontStack -> BackToFrontStackElement(dynamicLayout, modifier, width, height)
        DynamicLayoutNode.UpToDownStack -> UpToDownStackElement(dynamicLayout, modifier, width, height)
        DynamicLayoutNode.HorizontalStack -> HorizontalStackElement(dynamicLayout, modifier, width, height)
        DynamicLayoutNode.GridPin -> GridPinElement(dynamicLayout, modifier, width, height)
        is DynamicLayoutNode.FixedSpace -> FixedSpaceElement(node)
        // A flexible space only has height when it is aspect filled in its parent's direction,
        // taking the given height (clamped at zero); otherwise it is zero tall. The check here
        // uses an empty path and gallery map rather than the current node path.
        DynamicLayoutNode.FlexibleSpace -> {
            val isAspectFilledPlaceholder = dynamicLayout.isAspectFilled(context.horizontalParent, emptyList(), emptyMap())
            val spacerHeight = if (isAspectFilledPlaceholder) (if (height < 0) 0f else height) else 0f
            Spacer(modifier = Modifier.height(spacerHeight.dp))
        }
        // Dividers take the height only so that a divider inside a horizontal stack can match its
        // row.
        DynamicLayoutNode.Divider -> DividerElement(modifier, height)
        is DynamicLayoutNode.Photo -> PhotoElement(node, modifier, width, height)
        DynamicLayoutNode.Placeholder -> PlaceholderElement(modifier, width)
        is DynamicLayoutNode.PhotoGroup -> PhotoGroupElement(dynamicLayout, modifier, width, height)
        is DynamicLayoutNode.ColorsBackground -> ColorsBackgroundElement(node, modifier, height)
        is DynamicLayoutNode.Text -> TextElement(node, modifier)
        is DynamicLayoutNode.Voice -> VoiceElement(node, modifier)
        is DynamicLayoutNode.PostHeader -> PostHeaderElement(node)
        is DynamicLayoutNode.Video -> VideoElement(node, modifier, width, height)
        // Unsupported nodes, including layouts that failed to convert, emit nothing.
        DynamicLayoutNode.Unsupported -> Unit
    }
}

/**
 * Lays out the children of a stack node: stacked top to bottom, side by side ([alignWithText]) or
 * on top of each other ([zStack]), through [DynamicLayoutMeasurePolicy].
 */
@Composable
private fun DynamicLayoutStackContent(
    layout: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float,
    zStack: Boolean = false,
    alignWithText: Boolean = false,
) {
    // The path is the list of child indices from the root to this node; children extend it with
    // their own index.
    val renderContext = LocalDynamicLayoutRenderContext.current
    val path = LocalDynamicLayoutNodePath.current
    // Overlapping children keep the parent's direction; the others take the stack's own.
    val stackContext = if (zStack) renderContext else renderContext.copy(horizontalParent = alignWithText)
    val childLayouts = layout.childElements
    // Child nodes are cached per layout, but the expanded flags below are recomputed on every
    // composition because they depend on the path and gallery indices.
    val nodes = remember(layout) { childLayouts.mapTo(ArrayList()) { it.toNode() } }
    // Each flag tells whether that child is aspect filled, so the measure policy can give it the
    // leftover space.
    val expandedCells = childLayouts.mapIndexedTo(ArrayList()) { index, child ->
        child.isAspectFilled(stackContext.horizontalParent, path + index, renderContext.galleryIndices)
    }
    // Each child is wrapped as its own composable lambda so the measure policy can subcompose and
    // measure it separately.
    val children = childLayouts.mapIndexed { index, child ->
        @Composable {
            CompositionLocalProvider(LocalDynamicLayoutNodePath provides path + index) {
                // The child gets the constraint's max width as its width, and a max height only
                // when the parent bounds it; otherwise 0, which elements treat as no height.
                BoxWithConstraints {
                    DynamicLayoutElementContent(
                        child,
                        Modifier,
                        maxWidth.value,
                        if (constraints.hasBoundedHeight) maxHeight.value else 0f,
                    )
                }
            }
        }
    }
    // path.isNotEmpty() is true for any stack nested below the root; every child gets a plain
    // Modifier.
    SubcomposeLayout(
        modifier = modifier,
        measurePolicy = DynamicLayoutMeasurePolicy(
            width, nodes, stackContext, zStack, children, alignWithText, height, expandedCells,
            path.isNotEmpty(), List(children.size) { Modifier },
        ),
    )
}


/**
 * Children are drawn on top of one another, with back-to-front order coming from the child list.
 */
@Composable
private fun BackToFrontStackElement(
    element: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float,
) {
    DynamicLayoutStackContent(
        layout = element,
        modifier = modifier,
        width = width,
        height = height,
        zStack = true
    )
}

/**
 * Children are stacked top to bottom, and nested elements see a vertical parent.
 */
@Composable
private fun UpToDownStackElement(
    element: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float,
) {
    DynamicLayoutStackContent(
        layout = element,
        modifier = modifier,
        width = width,
        height = height
    )
}

/**
 * Children are placed side by side, so nested dividers and aspect-filled checks see a horizontal
 * parent.
 */
@Composable
private fun HorizontalStackElement(
    element: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float,
) {
    DynamicLayoutStackContent(
        layout = element,
        modifier = modifier,
        width = width,
        height = height,
        alignWithText = true
    )
}

/**
 * Pins the first child inside a padded box at a position named in the content description; any
 * further children are not drawn.
 */
@Composable
private fun GridPinElement(
    element: DynamicLayout,
    modifier: Modifier,
    width: Float,
    height: Float,
) {
    val context = LocalDynamicLayoutRenderContext.current
    val path = LocalDynamicLayoutNodePath.current
    val child = element.childElements.firstOrNull()
    // With no child, a square placeholder of the given width is shown instead.
    if (child == null) {
        PlaceholderElement(modifier, width)
        return
    }
    // The text between the last two "-position-" markers picks the alignment; any unknown or
    // missing value, including "top left", falls back to TopStart.
    val alignment = when (element.contentDescription.substringBetweenLast("-position-", "-position-")) {
        "top center" -> Alignment.TopCenter
        "top right" -> Alignment.TopEnd
        "left center" -> Alignment.CenterStart
        "center" -> Alignment.Center
        "right center" -> Alignment.CenterEnd
        "bottom left" -> Alignment.BottomStart
        "bottom center" -> Alignment.BottomCenter
        "bottom right" -> Alignment.BottomEnd
        else -> Alignment.TopStart
    }
    // Padding scales with the layout, and padding(horizontalPadding) applies it on all four sides,
    // not just left and right.
    val horizontalPadding = (context.scaleFactor * gridPinHorizontalPadding).dp
    // The box only gets a fixed height in fixed presentation with a positive height; otherwise it
    // wraps its child.
    val contentHeight = if (context.presentation.isFixed && height > 0f) height else null
    Box(
        modifier = modifier
            .width(if (width < 0) 0.dp else width.dp)
            .then(contentHeight?.let { Modifier.height(it.dp) } ?: Modifier)
            .padding(horizontalPadding),
        contentAlignment = alignment
    ) {
        // The pinned child is addressed as index 0 below this node's path.
        CompositionLocalProvider(
            LocalDynamicLayoutNodePath provides path + 0
        ) {
            // Both sides' padding is taken off the child's size; for example width 200 with 12dp
            // padding leaves 176 for the child.
            val totalPadding = horizontalPadding.value * 2
            DynamicLayoutElementContent(
                dynamicLayout = child,
                modifier = Modifier,
                width = (width - totalPadding).coerceAtLeast(0f),
                height = if (child.isAspectFilled(context.horizontalParent, path + 0, context.galleryIndices)) {
                    ((contentHeight ?: 0f) - totalPadding).coerceAtLeast(0f)
                } else {
                    // Children that are not aspect filled get 0, meaning they size to their own
                    // content.
                    0f
                }
            )
        }
    }
}

/**
 * A fixed space may set a height, a width or both; when both are set, two separate spacers are
 * emitted, each scaled by the layout's scale factor.
 */
@Composable
fun FixedSpaceElement(space: DynamicLayoutNode.FixedSpace) {
    val context = LocalDynamicLayoutRenderContext.current
    val scale = context.scaleFactor
    space.height?.let { height ->
        Spacer(modifier = Modifier.height((height.value * scale).dp))
    }
    space.width?.let { width ->
        Spacer(modifier = Modifier.width((width.value * scale).dp))
    }
}

/**
 * Draws a thin rounded line at 10% alpha of the palette's onSurface, falling back to the app's
 * onSurface when no palette is provided.
 */
@Composable
internal fun DividerElement(
    modifier: Modifier,
    height: Float,
) {
    val context = LocalDynamicLayoutRenderContext.current
    val verticalSpacing = (context.scaleFactor * dividerVerticalSpacing).dp
    val dividerColor = (LocalDynamicLayoutPalette.current?.onSurface ?: FcColors.onSurface)
        .copy(alpha = 0.1f)
    // Inside a horizontal parent the divider is a vertical 1dp line; without a height it takes 1dp
    // plus spacing on both sides, for example 8dp spacing gives 17dp.
    val layoutModifier = if (context.horizontalParent) {
        val itemHeight = if (height > 0f) {
            height.dp
        } else {
            1.dp + verticalSpacing * 2
        }
        Modifier
            .height(itemHeight)
            .padding(vertical = verticalSpacing)
            .width(1.dp)
    } else {
        // Otherwise it is a full-width 1dp horizontal line with the spacing above and below.
        Modifier
            .padding(vertical = verticalSpacing)
            .fillMaxWidth()
            .height(1.dp)
    }
    // clearAndSetSemantics removes the divider from the accessibility tree, since it is purely
    // decorative.
    Box(
        modifier = modifier
            .then(layoutModifier)
            .background(dividerColor, CircleShape)
            .clearAndSetSemantics {}
    )
}

/**
 * A square of width by width dp with a faint shadow-colored fill, used where content cannot be
 * shown.
 */
@Composable
internal fun PlaceholderElement(
    modifier: Modifier,
    width: Float,
) {
    // Unlike the other elements, the width is not clamped here, so a negative width passes
    // straight to the width modifier.
    Box(
        modifier = modifier
            .width(width.dp)
            .height(width.dp)
            .background(FcColors.shadow.copy(alpha = 0.05f), cardShapeHalf)
    )
}

/**
 * Fills the full width at the given height with a diagonal gradient for two or more colors, a
 * solid fill for one color, and no background for an empty list.
 */
@Composable
fun ColorsBackgroundElement(
    element: DynamicLayoutNode.ColorsBackground,
    modifier: Modifier,
    height: Float,
) {
    // An end offset of positive infinity makes the gradient run from the top-left to the
    // bottom-right corner of whatever size the box gets.
    val brushModifier = if (element.colors.size > 1) {
        Modifier.background(
            brush = Brush.linearGradient(
                colors = element.colors,
                start = Offset(0f, 0f),
                end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
            )
        )
    } else if (element.colors.size == 1) {
        Modifier.background(element.colors.first())
    } else {
        Modifier
    }
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height.dp)
            .then(brushModifier)
    )
}

/**
 * Builds the text style step by step: base style for the weight, a color or gradient, extra line
 * height and font, then alignment.
 */
@Composable
fun TextElement(
    element: DynamicLayoutNode.Text,
    modifier: Modifier,
) {
    val context = LocalDynamicLayoutRenderContext.current
    // Text drawn over a palette is pure black; otherwise it uses the app's content text color.
    var textStyle = getTextStyle(element.weight, context.isSmall, context.scaleFactor).copy(
        color = if (LocalDynamicLayoutPalette.current != null) {
            FcColors.pureBlack
        } else {
            FcColors.contentText
        }
    )
    // A single color is repeated because a linear gradient needs at least two colors; the brush
    // then takes over from the plain color.
    if (element.weight != "small" && element.colors.isNotEmpty()) {
        val colors = if (element.colors.size > 1) {
            element.colors
        } else {
            listOf(element.colors[0], element.colors[0])
        }
        textStyle = textStyle.copy(
            brush = Brush.linearGradient(
                colors = colors,
                start = Offset(0f, 0f),
                end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
            )
        )
    }
    // Small text skips the gradient and text effect and always uses onSurface at half alpha.
    if (element.weight == "small") {
        textStyle = textStyle.copy(
            color = (LocalDynamicLayoutPalette.current?.onSurface ?: FcColors.onSurface).copy(alpha = 0.5f)
        )
    }
    // Line height grows by 12 scaled units; with scale 1 a 20sp line height becomes 32sp.
    textStyle = textStyle.copy(
        lineHeight = (textStyle.lineHeight.value + 12 * context.scaleFactor).sp,
        fontFamily = fontFamilySimplifedChinese,
    )
    // Only "leading" and "trailing" set an alignment; null lets the text component use its
    // default.
    val alignment = when (element.alignment) {
        "leading" -> TextAlign.Start
        "trailing" -> TextAlign.End
        else -> null
    }
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        ExpressiveContentText(
            text = element.content,
            effectName = if (element.weight != "small") element.textEffect else null,
            modifier = Modifier,
            style = textStyle,
            textAlign = alignment
        )
    }
}

/**
 * Shows a one-line author or square label that, when tapping is enabled, opens a dropdown of
 * navigation actions.
 */
@Composable
fun PostHeaderElement(element: DynamicLayoutNode.PostHeader) {
    val context = LocalDynamicLayoutRenderContext.current
    // A quote name takes priority over the recommending flag; otherwise the plain text content is
    // shown. The time string is appended later when drawing.
    val label = when {
        element.quoteName.isNotBlank() -> stringResource(
            R.string.dynamic_layoutmplate_quote_recommend_format,
            element.textContent,
            element.quoteName
        )
        element.recommending -> stringResource(
            R.string.dynamic_layoutmplate_recommend_format,
            element.textContent
        )
        else -> element.textContent
    }
    // The shadow turns dark only when no palette overrides the colors and the active theme phase
    // is dark.
    val shadow = if (element.dropShadow) {
        val shadowToken = FcShadows.createLayer(layer = 1, elevated = true, dark = LocalDynamicLayoutPalette.current == null && SolarThemeController.activePhase.isDark)
        FcTextShadowToken(
            blurRadius = shadowToken.blurRadius,
            offsetY = shadowToken.offsetY,
            color = shadowToken.color
        ).resolve()
    } else {
        null
    }
    // Without hex colors the label uses the theme's onSurfaceVariant; with them the color is left
    // unspecified and filled in from the first hex value below.
    var textStyle = getTextStyle("bold", context.isSmall, context.scaleFactor).copy(
        shadow = shadow,
        color = if (element.colorHexes.isEmpty()) {
            MaterialTheme.colorScheme.onSurfaceVariant.let { onSurfaceVariant ->
                onSurfaceVariant.copy(
                    alpha = onSurfaceVariant.alpha * if (element.dropShadow) 1f else 0.75f
                )
            }
        } else {
            Color.Unspecified
        }
    )
    // Only the first hex value is used, and colors are dimmed to 75% of their alpha unless there
    // is a drop shadow, for example full alpha becomes 0.75.
    element.colorHexes.firstOrNull()?.let { color ->
        val parsedColor = parseHexColor(color)
        textStyle = textStyle.copy(
            color = parsedColor.copy(
                alpha = parsedColor.alpha * if (element.dropShadow) 1f else 0.75f
            )
        )
    }
    // Headers use a fixed 22sp line height scaled by the layout, and a monospace font.
    textStyle = textStyle.copy(
        lineHeight = (22 * context.scaleFactor).sp,
        fontFamily = FontFamily.Monospace
    )
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The series capsule and its 4dp gap only appear when the post belongs to a series.
        if (element.seriesMembers.isNotEmpty()) {
            SeriesCapsuleMenu(
                seriesMembers = element.seriesMembers,
                currentSquareId = context.squarePostId,
                style = textStyle,
                onOpenSquarePost = context.openSquarePost
            )
            Spacer(modifier = Modifier.width(4.dp))
        }
        // The menu state is kept per channel and user code pair, so a header with other codes
        // starts closed; the state object itself is passed to the click actions.
        val showDialogState = remember(element.channelCode, element.userCode) { mutableStateOf(false) }
        var showDialog by showDialogState
        // weight with fill false lets the label shrink next to the capsule without stretching to
        // the full width.
        Box(
            modifier = Modifier.weight(1f, fill = false)
        ) {
            // Tapping is enabled only in non-static presentations and only when at least one of
            // the four codes is present.
            Column(
                modifier = Modifier
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !context.presentation.isStatic && (
                            element.channelCode.isNotBlank() ||
                                element.userCode.isNotBlank() ||
                                element.quoteUserCode.isNotBlank() ||
                                element.quoteChannelCode.isNotBlank()
                            )
                    ) {
                        showDialog = true
                    },
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // The time string is joined straight onto the label without a separator.
                DynamicLayoutHeaderLabel(label + element.timeString, textStyle)
            }
            FcDropdownMenu(
                expanded = showDialog,
                onDismissRequest = { showDialog = false }
            ) {
                // The profile item is hidden for recommendations without a user code, and is shown
                // disabled for other posts with no user code.
                if (!element.recommending || element.userCode.isNotBlank()) {
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.dynamic_layoutmplate_post_header_view_profile)) },
                        onClick = { PostHeaderClickAction(context, element, showDialogState, 1)() },
                        enabled = element.userCode.isNotBlank()
                    )
                }
                // The square item follows the same pattern but needs both a channel code and text
                // content to be enabled.
                if (!element.recommending || (element.channelCode.isNotBlank() && element.textContent.isNotBlank())) {
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.dynamic_layoutmplate_post_header_view_square)) },
                        onClick = { PostHeaderClickAction(context, element, showDialogState, 2)() },
                        enabled = element.channelCode.isNotBlank() && element.textContent.isNotBlank()
                    )
                }
                // Quote items only appear on recommendations that carry the quoted user or square
                // codes, and each passes its own action number to PostHeaderClickAction.
                if (element.recommending && element.quoteUserCode.isNotBlank()) {
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.dynamic_layoutmplate_post_header_view_quote_profile)) },
                        onClick = { PostHeaderClickAction(context, element, showDialogState, 3)() }
                    )
                }
                if (element.recommending && element.quoteChannelCode.isNotBlank() && element.quoteName.isNotBlank()) {
                    FcDropdownMenuItem(
                        text = { Text(stringResource(R.string.dynamic_layoutmplate_post_header_view_quote_square)) },
                        onClick = { PostHeaderClickAction(context, element, showDialogState, 4)() }
                    )
                }
            }
        }
    }
}

/**
 * Shows a pill with the current post's position in its series and a menu for jumping to the other
 * members.
 */
@Composable
fun SeriesCapsuleMenu(
    seriesMembers: List<DynamicLayoutNode.SeriesMember>,
    currentSquareId: Int?,
    style: TextStyle,
    onOpenSquarePost: (Int) -> Unit,
) {
    // Expansion resets to closed whenever the member list or the current post changes.
    var expanded by remember(seriesMembers, currentSquareId) { mutableStateOf(false) }
    val currentMember = seriesMembers.firstOrNull { it.squareId == currentSquareId }
    // The current post is left out of the menu, so a series of one with the current post as its
    // member has nothing to open.
    val availableMembers = seriesMembers.filterNot { it.squareId == currentSquareId }
    Box {
        // The pill reads sequence over size, for example "2/5"; if the current post is not in the
        // list, it shows only the member count.
        Text(
            text = currentMember?.let { "${it.sequence}/${seriesMembers.size}" } ?: seriesMembers.size.toString(),
            modifier = Modifier
                .background(
                    LocalDynamicLayoutPalette.current?.onSurface ?: FcColors.onSurface,
                    RoundedCornerShape(50)
                )
                .then(
                    if (availableMembers.isNotEmpty() && !LocalDynamicLayoutRenderContext.current.presentation.isStatic) {
                        // The pill is only tappable when other members exist and the presentation
                        // is not static.
                        Modifier.clickable { expanded = true }
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 9.dp, vertical = 2.dp),
            style = style.copy(
                color = LocalDynamicLayoutPalette.current?.surface ?: FcColors.surface
            )
        )
        if (availableMembers.isNotEmpty()) {
            FcDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Choosing a member closes the menu before asking the caller to open that member's
                // square post.
                availableMembers.forEach { member ->
                    FcDropdownMenuItem(
                        text = { SeriesMemberSequenceLabel(member)() },
                        onClick = {
                            expanded = false
                            onOpenSquarePost(member.squareId)
                        },
                        modifier = Modifier.sizeIn(minWidth = 112.dp)
                    )
                }
            }
        }
    }
}
