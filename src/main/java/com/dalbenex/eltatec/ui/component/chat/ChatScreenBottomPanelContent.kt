/*
 * Lays out the chat screen's bottom panel: an optional tappable collapse label pinned to the
 * bottom centre, and a surface that holds the chat input. The invoke composable works out bottom
 * padding from the keyboard inset, the navigation bar height and whether the activity panel is a
 * column. It then moves that padding between an expanded and a collapsed value as the collapse
 * progresses. The input-related constructor values go to ChatInputPanelContent, the drag state
 * goes to ChatBottomPanelDragLayer, and ChatBottomPanelSurface receives both along with the two
 * paddings.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import android.net.Uri
import android.view.TextureView

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.ui.component.main.LocalActivityPanelIsColumn
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.navigationBarHeightDp

import okhttp3.MultipartBody

/**
 * Holds no state of its own; every value read during composition comes from these constructor
 * arguments or from composition locals.
 */
internal class ChatScreenBottomPanelContent(
    private val model: MainViewModel,
    private val collapse: ChatBottomPanelCollapse,
    private val onCollapseClick: () -> Unit,
    private val layer: GraphicsLayer,
    private val dragOffset: MutableState<Offset?>,
    private val startCoordinates: MutableState<LayoutCoordinates?>,
    private val endCoordinates: MutableState<LayoutCoordinates?>,
    private val focusManager: FocusManager,
    private val onQuoteSelected: (UnifiedContentQuote) -> Unit,
    private val robotState: ChatRobotState,
    private val presentationState: ChatPresentationState,
    private val canRecord: Boolean,
    private val onRecordingChanged: (Boolean, Boolean) -> Unit,
    private val isTextEnabled: Boolean,
    private val onMediaState: (Boolean, Boolean) -> Unit,
    private val chatViewModel: ChatViewModel,
    private val createTextureView: (Context) -> TextureView,
    private val gradientStyle: ChatGradientStyle,
    private val onFocusChanged: (Boolean) -> Unit,
    private val isFocused: MutableState<Boolean>,
    private val focusRequester: FocusRequester,
    private val inputState: MutableState<TextFieldValue>,
    private val onValidateText: (String) -> Boolean,
    private val onMessageFilter: (Message) -> Boolean,
    private val isReadOnly: Boolean,
    private val onBottomVisible: (Boolean) -> Unit,
    private val conversationId: String,
    private val presentation: ChatPresentation,
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val draftText: MutableState<String>,
    private val onSend: (String, List<MultipartBody.Part>, List<String>) -> Boolean,
    private val holdCallMicrophone: (Boolean) -> Unit,
) {
    // Needs the caller's BoxWithConstraintsScope because the collapse label aligns itself with
    // that box's bottom centre.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val isColumn: Boolean = LocalActivityPanelIsColumn.current
        val density = LocalDensity.current
        // The keyboard inset is in pixels, so it is converted to dp on the next line before it is
        // mixed with other dp values.
        val bottom = WindowInsets.ime.getBottom(density)
        val bottomInsetDp = density.run { bottom.toDp() }
        // In a column layout no navigation bar space is added; otherwise the keyboard height is
        // subtracted and the result is floored at zero, e.g. a 48dp bar with a 300dp keyboard
        // gives 0dp, and with the keyboard closed gives 48dp.
        val navHeightDp = if (isColumn) 0.dp else (navigationBarHeightDp() - bottomInsetDp).coerceAtLeast(0.dp)
        // Starts at 0dp until the label is measured, so the first composition with the description
        // shown uses only navHeightDp.
        val descriptionHeight = remember { mutableStateOf(0.dp) }
        val showChatPermissionDescription = model.showChatPermissionDescription
        // With the description shown, its measured height replaces the page margin, e.g. 40dp of
        // label plus a 48dp bar gives 88dp.
        val expandedBottomPadding: Dp =
            if (showChatPermissionDescription) descriptionHeight.value + navHeightDp else FcSpacing.pageMargin + navHeightDp
        val collapsedBottomInset = ChatBottomPanelCollapse.collapsedBottomInset
        // The collapsed padding never falls below collapsedBottomInset, even when the margin plus
        // bar is smaller.
        val collapsedBottomPadding: Dp = maxOf(
            collapsedBottomInset,
            FcSpacing.pageMargin + navHeightDp
        )
        // Read once here and used for the interpolation below, e.g. progress 0.5 between a 64dp
        // expanded and a 32dp collapsed padding gives 48dp.
        val collapseProgress = collapse.progress.value
        if (showChatPermissionDescription) {
            val descriptionDensity = LocalDensity.current
            val center = Alignment.Center
            val alignedModifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }
                .padding(bottom = navHeightDp)
                .fillMaxWidth()
            // Rebuilt only when density changes; it is given descriptionHeight, the state that
            // expandedBottomPadding reads.
            val onSizeChangedCallback = remember(descriptionDensity) {
                ChatComposeBlock(descriptionDensity, descriptionHeight, 9)
            }
            val measuredModifier = alignedModifier.onSizeChanged { onSizeChangedCallback(it) }
            // Keyed on collapse so the graphics layer block follows a new collapse object rather
            // than a stale one.
            val graphicsLayerBlock = remember(collapse) { ChatBottomPanelLambda(collapse, 3) }
            val layeredModifier = measuredModifier.graphicsLayer { graphicsLayerBlock(this) }
            // Taps are ignored once the panel is collapsed, so the label only responds while the
            // panel is expanded.
            val clickEnabled: Boolean = !collapse.isCollapsed
            // Remembered so the same source survives recompositions; with indication set to null,
            // a tap shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            val clickableModifier = layeredModifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = clickEnabled,
                onClick = onCollapseClick
            )
            // Keeps the label's tap area at least 48dp tall whatever the text height, plus the
            // vertical page margin.
            val boxModifier = clickableModifier
                .heightIn(min = 48.dp)
                .padding(vertical = FcSpacing.pageMargin)
            Box(boxModifier, center) {
                val textStringResource: String = stringResource(R.string.chat_default_collapse_label)
                // Starts from the small text style, then uses the theme's on-surface-variant
                // colour and bold weight.
                val copy = FcTextStyle.SMALL.textStyle().copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FcFontWeight.bold
                )
                // With softWrap off and one line, a label wider than the screen scrolls sideways
                // instead of wrapping or growing taller.
                val horizontalScrollModifier = Modifier
                    .padding(horizontal = FcSpacing.pageMargin)
                    .horizontalScroll(rememberScrollState())
                Text(
                    textStringResource,
                    horizontalScrollModifier,
                    softWrap = false,
                    maxLines = 1,
                    style = copy
                )
            }
        }
        // Bottom padding moves from the expanded to the collapsed inset as the panel collapses.
        val panelModifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = FcSpacing.pageMargin)
            .padding(
                bottom = lerp(expandedBottomPadding, collapsedBottomPadding, collapseProgress).coerceAtLeast(0.dp)
            )
        val dragLayerContent = ChatBottomPanelDragLayer(layer, dragOffset, startCoordinates, endCoordinates)
        // A new PanelFocusAction is built on every call, with the shared focusManager.
        val clearFocus: () -> Unit = { PanelFocusAction(focusManager, 1)() }
        // Built again on each composition from the current constructor values, so the input panel
        // always sees the latest states and callbacks.
        val surfaceContent = ChatInputPanelContent(
            model,
            onQuoteSelected,
            robotState,
            presentationState,
            canRecord,
            onRecordingChanged,
            isTextEnabled,
            onMediaState,
            chatViewModel,
            createTextureView,
            focusManager,
            gradientStyle,
            onFocusChanged,
            isFocused,
            focusRequester,
            inputState,
            onValidateText,
            onMessageFilter,
            isReadOnly,
            onBottomVisible,
            conversationId,
            presentation,
            imagePicker,
            draftText,
            onSend,
            holdCallMicrophone,
        )
        // Gets both paddings along with panelModifier; the drag-layer lambda passes on whatever
        // modifier the surface supplies.
        ChatBottomPanelSurface(
            collapse,
            { surfaceModifier -> dragLayerContent(surfaceModifier) },
            clearFocus,
            panelModifier,
            expandedBottomPadding,
            collapsedBottomPadding,
        ) { surfaceContent() }
    }
}
