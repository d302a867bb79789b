/*
 * Draws a tappable, right-aligned label with a vertical bar on its right edge. Every label in
 * allTexts is measured, and the box takes the widest width and tallest height among them, so it
 * keeps the same size when the text changes. When animated, a new label replaces the old one
 * through BlurReplaceAnimatedContent; otherwise it is drawn as plain text. Taps call onClick and
 * show no press indication.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape

@Composable
fun NavigationRibbonMenuAnchor(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    animated: Boolean = true,
    allTexts: List<String> = listOf(text),
    thinBar: Boolean = false
) {
    val context = LocalContext.current
    // The style is rebuilt on every composition, but TextStyle compares by value, so it does not
    // invalidate the remembered measurements; includeFontPadding = false keeps the measured height
    // close to the 22sp line height.
    val textStyle = TextStyle(
        fontSize = 17.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = FontFamily.Serif,
        letterSpacing = 0.sp,
        lineHeight = 22.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false)
    )
    val textMeasurer = rememberTextMeasurer()
    // Font scale and density are keys of the remember below, so a change in either measures the
    // labels again.
    val density = LocalDensity.current
    // Measure every label the anchor may show so its size fits the largest one
    val textLayouts = remember(allTexts, textStyle, textMeasurer, density.fontScale, density.density) {
        (if (allTexts.isEmpty()) listOf(text) else allTexts).map { label ->
            textMeasurer.measure(label, textStyle)
        }
    }
    // Pixel sizes are turned into dp with the current density; maxOf cannot fail on an empty list
    // because an empty allTexts falls back to text. For example, widths of 120px and 150px at
    // density 3 give widthDp = 50dp.
    val heightDp = with(LocalDensity.current) { textLayouts.maxOf { it.size.height }.toDp() }
    val widthDp = with(LocalDensity.current) { textLayouts.maxOf { it.size.width }.toDp() }
    // Remembered so the clickable keeps one interaction source across recompositions.
    val interactionSource = remember { MutableInteractionSource() }

    // The extra 20dp of width covers the 16dp end padding of the text plus the 4dp bar, so the
    // widest label fits to the left of the bar; 50dp of text gives a 70dp box. The 4dp added to
    // the height gives vertical slack around the tallest label.
    Box(
        modifier = modifier
            .width(20.dp + widthDp)
            .height(4.dp + heightDp)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = { onClick() }
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Only the animated path changes visibly when text changes; both paths place the text the
        // same way, at CenterEnd with 16dp end padding.
        if (animated) {
            BlurReplaceAnimatedContent(
                targetState = text,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp),
                contentAlignment = Alignment.CenterEnd,
                label = "NavigationRibbonMenuTextBlurReplace",
                animationSpec = FcMotion.springSpecWithDefaults(FcMotion.Movement.Small),
                initialScale = 1f,
                contentModifier = Modifier
            ) { label ->
                Text(
                    text = label,
                    color = MaterialTheme.colorScheme.onBackground,
                    maxLines = 1,
                    style = textStyle
                )
            }
        } else {
            Text(
                text = text,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 16.dp),
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 1,
                style = textStyle
            )
        }
        // This is drawn after the text and fills the full box height at the right edge; a thin bar
        // keeps the same 20dp extra width, so the gap beside the text grows.
        Box(
            modifier = Modifier
                .width(if (thinBar) 1.dp else 4.dp)
                .fillMaxHeight()
                .align(Alignment.CenterEnd)
                .background(
                    if (thinBar) {
                        // A thin bar uses the text color at 18% opacity instead of the ribbon icon
                        // color.
                        MaterialTheme.colorScheme.onBackground.copy(alpha = 0.18f)
                    } else {
                        FcColors.navigationRibbonIcon
                    },
                    createSquircleShape(FcRadii.hairline)
                )
        )
    }
}
