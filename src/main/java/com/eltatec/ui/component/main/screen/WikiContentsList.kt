/*
 * Renders a numbered table of contents for encyclopedia sections, in a browsing mode and a
 * reordering/editing mode, and reports selection, renames, creation and moves through callbacks
 * without changing the list itself. In browsing mode each row shows a number label, a dotted
 * leader and the title; in numbers-only mode titles fade out, and pressing a number publishes it
 * through revealedTitle while its on-screen bounds are written into numberBounds. In reordering
 * mode rows become editable name fields with drag handles that share one WikiRowDrag controller;
 * dropping goes through wikiDragDrop, which feeds the handle's onReorder. Name edits are committed
 * by commitName when the field loses focus or leaves composition.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.LockOpen
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSectionOrder
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shared minimum row height, also used for the header, the trailing new-section row and the
 * drag-handle and tap-target boxes, so every row keeps the same height.
 */
val wikiContentsRowHeight: Dp = 40.dp

@Composable
fun WikiContentsList(
    sections: List<UserEncyclopediaItem>,
    activeId: Int?,
    width: Dp,
    titleWidth: Dp,
    numbersOnly: Boolean,
    revealedTitle: MutableState<WikiRevealedTitle?>,
    numberBounds: MutableMap<Int, Rect>,
    onSelect: (UserEncyclopediaItem) -> Unit,
    reordering: Boolean,
    canAddSection: Boolean,
    onFinishEditing: () -> Unit,
    onReorderingChange: (Boolean) -> Unit,
    onRename: (UserEncyclopediaItem, String) -> Boolean,
    onCreate: (String) -> Boolean,
    onMove: (List<UserEncyclopediaItem>) -> Unit
) {
    val context: Context = LocalContext.current
    val focusManager: FocusManager = LocalFocusManager.current
    val scope: CoroutineScope = rememberCoroutineScope()
    val colorScheme: ColorScheme = MaterialTheme.colorScheme
    val textColor: Color = colorScheme.onBackground
    val mutedTextColor: Color = textColor.copy(alpha = 0.6f)
    val numberStyle: TextStyle = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum")
    val textMeasurer: TextMeasurer = rememberTextMeasurer()
    // Counts digits of size + 1 because the trailing new-section row shows that number; with 9
    // sections this gives "10", so 2 digits.
    val numberColumnChars = (sections.size + 1).toString().length
    val density: Density = LocalDensity.current
    val queryContentsIndicator = stringResource(R.string.wiki_contents_query_indicator, 0)
    // Formats the label with 0, then widens each "0" to numberColumnChars zeros, so the text being
    // measured is as wide as the longest label this list can show, given tabular figures.
    val numberText = queryContentsIndicator.replace("0", "0".repeat(numberColumnChars))
    // Width of the widest possible number label, measured in its emphasized weight
    val numberWidth = with(density) {
        val seemorelessInlineTextStyle: TextStyle = numberStyle.copy(fontWeight = FontWeight.SemiBold)
        val value: TextLayoutResult = textMeasurer.measure(
            text = numberText,
            style = seemorelessInlineTextStyle
        )
        value.size.width.toDp()
    }
    val saveTransitionSpecDefaults = 8.dp
    // Width left for a title after the number column, two 8dp gaps and 16dp more, floored at 32dp;
    // with width 300dp and numberWidth 24dp this gives 300 - 24 - 16 - 16 = 244dp.
    val numberMaxWidth = (width - numberWidth - saveTransitionSpecDefaults * 2 - 16.dp).coerceAtLeast(32.dp)
    // One drag controller shared by every row, so all rows can read the same drag source and slot
    // while a drag is in progress.
    val controller = remember { WikiRowDrag() }
    // Holds at most one pending hide-or-select job for the whole list; each new press or tap
    // cancels the previous one before starting its own.
    val hideTitle = remember { mutableStateOf(value = null as Job?) }
    // Set when a tap has started a delayed selection, so that the release of that same press
    // leaves the revealed title in place.
    val touchSelected = remember { mutableStateOf(value = false) }
    val arrived = remember { mutableStateOf(value = false) }
    
    // Flipping this after the first composition moves every rowAlpha target from 0 to 1, which
    // plays the staggered entrance fade once.
    LaunchedEffect(Unit) {
        arrived.value = true
    }
    
    // Any reveal from the previous mode is cleared whenever numbers-only mode toggles, including
    // on first composition.
    LaunchedEffect(numbersOnly) {
        revealedTitle.value = null
    }
    
    val motion: FcMotion.Movement = FcMotion.Movement.Small
    // The delay between a numbers-only tap and onSelect, so the revealed title can animate before
    // selection changes.
    val duration: Long = FcMotion.durationMillis(motion).toLong()
    val expandAnimation: EnterTransition = scaleIn(FcMotion.springSpecWithDefaults(motion, FcMotion.Bounce.Gentle)) + fadeIn(FcMotion.tweenSpecWithDefaults())
    val dismissAnimation: ExitTransition = scaleOut(FcMotion.springSpecWithDefaults(motion)) + fadeOut(FcMotion.tweenSpecWithDefaults())
    
    Column(
        modifier = Modifier.width(width),
        horizontalAlignment = Alignment.Start
    ) {
        // The header slot always keeps its row height, so toggling reordering only animates the
        // unlock button and never shifts the rows below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height = wikiContentsRowHeight),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.animation.AnimatedVisibility(
                visible = reordering,
                enter = expandAnimation,
                exit = dismissAnimation
            ) {
                val interactionSource: MutableInteractionSource? = remember { MutableInteractionSource() }
                val modifier: Modifier = Modifier
                    .size(48.dp, wikiContentsRowHeight)
                    .clickable(
                        indication = null,
                        interactionSource = interactionSource,
                        role = Role.Button,
                        onClick = onFinishEditing
                    )
                val wikiEditFinished: String = stringResource(R.string.wiki_edit_finished)
                Box(
                    modifier = modifier,
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Rounded.LockOpen,
                        contentDescription = wikiEditFinished,
                        tint = mutedTextColor,
                        modifier = Modifier.size(size = 16.dp)
                    )
                }
            }
        }
        val sectionCount: Int = sections.size
        for (sectionIndex: Int in 0 until sectionCount) {
            val section: UserEncyclopediaItem = sections[sectionIndex]
            // Keying by section id keeps each row's remembered state, effects and interaction
            // source tied to its section when the list order changes.
            key(section.id) {
                if (reordering) {
                    val dragSourceIndex: Int? = controller.start
                    // While a drag is active, each row shows the number it will have after the
                    // drop: WikiSectionOrder.position maps this row's index from the drag source
                    // and the slot the controller reports. When there is no drag or no slot, the
                    // row keeps its own index.
                    val targetIndex: Int = if (dragSourceIndex != null) {
                        controller.findSlot(sections.size)?.let { WikiSectionOrder.position(sectionIndex, dragSourceIndex, it) }
                    } else {
                        null
                    } ?: sectionIndex
                    
                    val wikiReorderMoveUp: String = stringResource(R.string.wiki_reorder_move_up)
                    val wikiReorderMoveDown: String = stringResource(R.string.wiki_reorder_move_down)
                    // The accessibility description uses the projected position, so it matches the
                    // number drawn during a drag.
                    val wikiReorderSection: String = stringResource(R.string.wiki_reorder_section, targetIndex + 1)
                    val rowModifier: Modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = wikiContentsRowHeight)
                        .wikiDragRow(controller, sectionIndex, sections.size)
                    
                    Box(
                        modifier = rowModifier,
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(saveTransitionSpecDefaults)
                        ) {
                            NumberLabel(
                                number = targetIndex + 1,
                                width = numberWidth,
                                modifier = Modifier.alignByBaseline(),
                                style = numberStyle,
                                textColor = textColor,
                                mutedTextColor = mutedTextColor,
                                emphasized = false
                            )
                            WikiDottedLeader(
                                color = mutedTextColor
                            )
                            // Rename callback bound to this row's section; its Boolean result
                            // decides in commitName whether the new name is kept or the field
                            // reverts.
                            val sectionName: String = section.directory
                            val callback0: (String) -> Boolean = { name ->
                                onRename(section, name)
                            }
                            WikiSectionNameField(
                                initialName = sectionName,
                                style = MaterialTheme.typography.bodyLarge,
                                color = textColor,
                                width = numberMaxWidth,
                                modifier = Modifier.alignByBaseline(),
                                creating = false,
                                onNameChange = callback0
                            )
                        }
                        // An invisible handle box over the number column, number width plus one
                        // gap, carries the drag gesture and the accessibility actions, so the name
                        // field beside it stays editable.
                        Box(
                            modifier = Modifier
                                .align(Alignment.CenterStart)
                                .width(width = numberWidth + saveTransitionSpecDefaults)
                                .height(height = wikiContentsRowHeight)
                                .wikiDragHandle(
                                    drag = controller,
                                    index = sectionIndex,
                                    slotCount = sections.size,
                                    onDragStart = {
                                        focusManager.clearFocus()
                                        onReorderingChange(true)
                                    },
                                    onReorder = { from: Int, to: Int ->
                                        if (from != to) {
                                            onMove(sections.toMutableList().apply { add(to, removeAt(from)) })
                                        }
                                        onReorderingChange(false)
                                    }
                                )
                                .semantics {
                                    contentDescription = wikiReorderSection
                                    // Move up and move down give a non-drag way to reorder by
                                    // swapping with a neighbour; each returns false at the
                                    // matching end of the list, so the action reports failure
                                    // instead of moving.
                                    customActions = listOf(
                                        CustomAccessibilityAction(label = wikiReorderMoveUp) {
                                            if (sectionIndex > 0) {
                                                onMove(sections.toMutableList().apply { add(sectionIndex - 1, removeAt(sectionIndex)) })
                                                true
                                            } else {
                                                false
                                            }
                                        },
                                        CustomAccessibilityAction(label = wikiReorderMoveDown) {
                                            if (sectionIndex < sections.size - 1) {
                                                onMove(sections.toMutableList().apply { add(sectionIndex + 1, removeAt(sectionIndex)) })
                                                true
                                            } else {
                                                false
                                            }
                                        }
                                    )
                                }
                        )
                    }
                } else {
                    // A null activeId means nothing is selected, so no row is emphasized and every
                    // title keeps full color.
                    val isSelected: Boolean = activeId != null && section.id == activeId
                    val interactionSource: MutableInteractionSource = remember { MutableInteractionSource() }
                    val pressed: Boolean by interactionSource.collectIsPressedAsState()
                    
                    // In numbers-only mode, holding a number reveals its title; releasing hides it again
                    LaunchedEffect(pressed) {
                        if (!numbersOnly) {
                            return@LaunchedEffect
                        }
                        if (!pressed) {
                            if (touchSelected.value) {
                                return@LaunchedEffect
                            }
                            hideTitle.value?.cancel()
                            // The hide runs as a job stored in hideTitle, so a later press or tap
                            // on any row can cancel it.
                            hideTitle.value = scope.launch {
                                revealedTitle.value = null
                            }
                        } else {
                            hideTitle.value?.cancel()
                            touchSelected.value = false
                            revealedTitle.value = WikiRevealedTitle(section.id, false)
                        }
                    }
                    
                    // Bounds are removed when the row leaves composition, for example when its
                    // section is deleted or the list switches to reordering, so numberBounds never
                    // holds ids of rows that are gone.
                    DisposableEffect(section.id) {
                        onDispose {
                            numberBounds.remove(section.id)
                        }
                    }
                    
                    // Entrance stagger: the delay grows with the row index and stops growing at
                    // index 5, so row 0 starts at once and rows 5 and later share the same delay,
                    // scaled through FcMotion.scaleMillisToBpm.
                    val rowAlpha: State<Float> = animateFloatAsState(
                        targetValue = if (arrived.value) 1.0f else 0.0f,
                        animationSpec = FcMotion.tweenSpec(
                            FcMotion.Movement.Medium,
                            FcMotion.scaleMillisToBpm(minOf(sectionIndex, 5) * 82.5)
                        ),
                        label = "wikiRowEntrance"
                    )
                    val titleAlpha: State<Float> = animateFloatAsState(
                        targetValue = if (numbersOnly) 0.0f else 1.0f,
                        animationSpec = FcMotion.tweenSpecWithDefaults(),
                        label = "wikiTitleAlpha"
                    )
                    val dotsAlpha: State<Float> = animateFloatAsState(
                        targetValue = if (activeId == null) 1.0f else 0.0f,
                        animationSpec = FcMotion.tweenSpecWithDefaults(),
                        label = "wikiDotsAlpha"
                    )
                    
                    val rowDescription: String = "${sectionIndex + 1}. ${section.directory}"
                    // In numbers-only mode, tapping an unselected row first reveals its title as
                    // touch-selected and calls onSelect after duration; a later press or tap
                    // cancels that pending selection through hideTitle. Otherwise onSelect runs at
                    // once.
                    val selectionCallback: () -> Unit = {
                        hideTitle.value?.cancel()
                        if (numbersOnly && !isSelected) {
                            touchSelected.value = true
                            revealedTitle.value = WikiRevealedTitle(section.id, true)
                            hideTitle.value = scope.launch {
                                delay(duration)
                                onSelect(section)
                            }
                        } else {
                            onSelect(section)
                        }
                    }
                    
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = wikiContentsRowHeight)
                            .graphicsLayer {
                                this.alpha = rowAlpha.value
                            }
                            .clearAndSetSemantics {
                                contentDescription = rowDescription
                                selected = isSelected
                                onClick(null) {
                                    selectionCallback()
                                    true
                                }
                            },
                        contentAlignment = Alignment.CenterStart
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                            horizontalArrangement = Arrangement.spacedBy(saveTransitionSpecDefaults)
                        ) {
                            NumberLabel(
                                number = sectionIndex + 1,
                                width = numberWidth,
                                modifier = Modifier
                                    .alignByBaseline()
                                    .onGloballyPositioned { coordinates: LayoutCoordinates ->
                                        if (numbersOnly) {
                                            // Bounds are recorded only in numbers-only mode and in
                                            // window coordinates, so other window-level code can
                                            // compare them with the same map.
                                            numberBounds[section.id] = coordinates.boundsInWindow()
                                        }
                                    },
                                style = numberStyle,
                                textColor = textColor,
                                mutedTextColor = mutedTextColor,
                                emphasized = isSelected
                            )
                            WikiDottedLeader(
                                color = mutedTextColor,
                                modifier = Modifier.graphicsLayer {
                                    alpha = minOf(dotsAlpha.value, titleAlpha.value)
                                }
                            )
                            Text(
                                text = section.directory,
                                textAlign = TextAlign.End,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyLarge,
                                color = if (activeId != null && !isSelected) mutedTextColor else textColor,
                                modifier = Modifier
                                    .alignByBaseline()
                                    .widthIn(max = numberMaxWidth)
                                    .graphicsLayer {
                                        alpha = titleAlpha.value
                                    },
                                maxLines = 2
                            )
                        }
                        // In numbers-only mode the tap target covers only the leading titleWidth
                        // strip at row height; otherwise it covers the whole row. It shares
                        // interactionSource with the press effect above, so presses here drive the
                        // title reveal.
                        val textModifier: Modifier = if (numbersOnly) {
                            Modifier
                                .align(Alignment.CenterStart)
                                .width(width = titleWidth)
                                .height(height = wikiContentsRowHeight)
                        } else {
                            Modifier.matchParentSize()
                        }
                        Box(
                            modifier = textModifier.clickable(
                                interactionSource = interactionSource,
                                indication = null,
                                onClick = selectionCallback
                            )
                        )
                    }
                }
            }
        }
        // The trailing row for a new section appears only while reordering and when adding is
        // allowed.
        val shouldShowNewSection: Boolean = reordering && canAddSection
        // The fade-in is delayed by one stagger step when the row appears; the fade-out starts at
        // once.
        val entranceAlpha: State<Float> = animateFloatAsState(
            targetValue = if (shouldShowNewSection) 1.0f else 0.0f,
            animationSpec = FcMotion.tweenSpecWithDefaults(
                delayMillis = if (shouldShowNewSection) 
                    FcMotion.scaleMillisToBpm(82.5) 
                else 
                    0
            ),
            label = "wikiNewRow"
        )
        // This box keeps its row height even while hidden, so the list height does not jump; only
        // its content is added or removed.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(height = wikiContentsRowHeight)
                .graphicsLayer {
                    alpha = entranceAlpha.value
                },
            contentAlignment = Alignment.CenterStart
        ) {
            if (shouldShowNewSection) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(saveTransitionSpecDefaults)
                ) {
                    // Numbered one past the last section, which is why numberColumnChars counts
                    // size + 1.
                    NumberLabel(
                        number = sections.size + 1,
                        width = numberWidth,
                        modifier = Modifier.alignByBaseline(),
                        style = numberStyle,
                        textColor = textColor,
                        mutedTextColor = mutedTextColor,
                        emphasized = false
                    )
                    WikiDottedLeader(
                        color = mutedTextColor
                    )
                    // Starts empty and in create mode, so commitName passes the trimmed text to
                    // onCreate and then clears the field rather than keeping the name.
                    WikiSectionNameField(
                        initialName = "",
                        style = MaterialTheme.typography.bodyLarge,
                        color = textColor,
                        width = numberMaxWidth,
                        modifier = Modifier.alignByBaseline(),
                        creating = true,
                        onNameChange = onCreate
                    )
                }
            }
        }
    }
}

/**
 * A fixed-width number cell, so the leaders and titles of all rows start at the same x. The
 * selected row gets full text color and SemiBold; other rows get the muted color at the style's
 * own weight. It is kept on one line without wrapping.
 */
@Composable
private fun NumberLabel(
    number: Int,
    width: Dp,
    style: TextStyle,
    textColor: Color,
    mutedTextColor: Color,
    emphasized: Boolean,
    modifier: Modifier? = null
) {
    val actualModifier: Modifier = modifier ?: Modifier
    val queryContentsIndicator = stringResource(R.string.wiki_contents_query_indicator, number)
    Box(
        modifier = actualModifier.width(width = width),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = queryContentsIndicator,
            style = style,
            color = if (emphasized) textColor else mutedTextColor,
            fontWeight = if (emphasized) FontWeight.SemiBold else null,
            softWrap = false,
            maxLines = 1
        )
    }
}

/**
 * Fills the remaining row width with a dotted line. A dash pattern of 0 on and twice the height
 * off, with a round cap, draws each dash as a dot; at 4dp height that means 2dp dots every 8dp.
 * Aligning by measured height puts the canvas bottom on the siblings' text baseline.
 */
@Composable
@JvmName("WikiDottedLeaderRecompose")
internal fun RowScope.WikiDottedLeader(color: Color, modifier: Modifier? = null) {
    val parentModifier: Modifier = modifier ?: Modifier
    Canvas(
        modifier = parentModifier
            .weight(weight = 1f)
            .height(height = 4.dp)
            .alignBy { measured -> measured.measuredHeight },
        onDraw = {
            drawLine(
                color = color,
                start = Offset(0f, size.height / 2),
                end = Offset(size.width, size.height / 2),
                strokeWidth = size.height / 2,
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(0f, size.height * 2))
            )
        }
    )
}

/**
 * An inline, end-aligned name editor that grows with its text between 32dp and width. It commits
 * through commitName when it loses focus, when Done clears focus, or when it leaves composition
 * while still focused. Both text states are keyed on initialName, so a new name from the caller
 * discards local edits.
 */
@Composable
@JvmName("WikiSectionNameField")
fun WikiSectionNameField(
    initialName: String,
    style: TextStyle,
    color: Color,
    width: Dp,
    creating: Boolean,
    onNameChange: (String) -> Boolean,
    modifier: Modifier = Modifier
) {
    val focusManager: FocusManager = LocalFocusManager.current
    val context: Context = LocalContext.current
    val textState: MutableState<String> = remember(initialName) { mutableStateOf(initialName) }
    val committedName: MutableState<String> = remember(initialName) { mutableStateOf(initialName) }
    // True while the field has focus; tells the focus-loss and dispose paths whether there is an
    // edit still to commit.
    val saveTransitionSpecDefaults: MutableState<Boolean> = remember { mutableStateOf(value = false) }
    // Updated-state holders let the dispose callback, created once, commit with the latest
    // callback and state objects instead of those from the first composition.
    val currentOnNameChange: State<(String) -> Boolean> = rememberUpdatedState(onNameChange)
    val currentTextState: State<MutableState<String>> = rememberUpdatedState(textState)
    val currentCommittedName: State<MutableState<String>> = rememberUpdatedState(committedName)
    
    // Commits on leaving composition only if the field still had focus, as when a row is removed
    // mid-edit; focus loss has already committed otherwise.
    DisposableEffect(Unit) {
        onDispose {
            if (saveTransitionSpecDefaults.value) {
                commitName(creating, currentTextState.value, currentCommittedName.value, currentOnNameChange)
            }
        }
    }
    
    val textColor: String = textState.value
    val textStyle: TextStyle = style.copy(color = color, textAlign = TextAlign.End)
    val singleLine: Boolean = true
    val keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done)
    
    BasicTextField(
        value = textColor,
        onValueChange = { textState.value = it },
        modifier = modifier.width(IntrinsicSize.Min).widthIn(min = 32.dp, max = width).onFocusChanged { focusState ->
            if (focusState.isFocused) {
                saveTransitionSpecDefaults.value = true
            } else if (saveTransitionSpecDefaults.value) {
                saveTransitionSpecDefaults.value = false
                commitName(creating, textState, committedName, currentOnNameChange)
            }
        },
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
        singleLine = singleLine,
        cursorBrush = SolidColor(color),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterEnd) {
                // The placeholder is drawn under the inner field only while the text is empty, at
                // 30% alpha.
                if (textState.value.isEmpty()) {
                    Text(
                        text = stringResource(R.string.wiki_section_name_placeholder),
                        style = style,
                        color = color.copy(alpha = 0.3f),
                        maxLines = 1,
                        softWrap = false
                    )
                }
                innerTextField()
            }
        }
    )
}

/**
 * Commits trimmed text and then always sets the visible text to the committed value. The callback
 * runs only when the trimmed text differs from the committed name, so empty input in create mode
 * never calls onCreate. A rename the callback accepts becomes the new committed name; a rejected
 * one reverts the field. In create mode committedName stays at its initial value, so the field
 * resets to it even after a successful create. Example: "  Notes " becomes "Notes".
 */
internal fun commitName(
    creating: Boolean,
    textState: MutableState<String>,
    committedName: MutableState<String>,
    onNameChange: State<(String) -> Boolean>
) {
    val directoryTrimWhitespace: String = textState.value.trim()
    // Order matters: the comparison short-circuits before the callback, and the callback runs
    // before the creating check, so creation still reaches onNameChange.
    if (directoryTrimWhitespace != committedName.value && onNameChange.value(directoryTrimWhitespace) && !creating) {
        committedName.value = directoryTrimWhitespace
    }
    textState.value = committedName.value
}

/**
 * Attaches the drag gesture for one handle. It is composed so it can read the Context and remember
 * State wrappers. The pointer handler is keyed only on drag, so it is not restarted when the row's
 * index, slot count or callbacks change; it reads their latest values through the State wrappers.
 */
fun Modifier.wikiDragHandle(
    drag: WikiRowDrag,
    index: Int,
    slotCount: Int,
    onDragStart: () -> Unit,
    onReorder: (Int, Int) -> Unit
): Modifier = composed {
    val context: Context = LocalContext.current
    val currentIndex: State<Int> = rememberUpdatedState(index)
    val currentSlotCount: State<Int> = rememberUpdatedState(slotCount)
    val onDragStartCallback: State<() -> Unit> = rememberUpdatedState(onDragStart)
    val onReorderCallback: State<(Int, Int) -> Unit> = rememberUpdatedState(onReorder)
    val pointerCallback: Modifier = pointerInput(
        drag,
        WikiDragHandlePointerInput(context, drag, currentIndex, onDragStartCallback, currentSlotCount, onReorderCallback),
    )
    pointerCallback
}

/**
 * Ends a drag: if the controller has a source index, the drop goes to the controller's current
 * slot, or back to the source when no slot is found. Nothing happens when no drag is active.
 */
internal fun wikiDragDrop(
    controller: WikiRowDrag,
    context: Context,
    slotCount: State<Int>,
    onReorder: State<(Int, Int) -> Unit>
) {
    val count: Int = slotCount.value
    val dragSourceIndex: Int? = controller.start
    val moveRequest: Pair<Int, Int>? = if (dragSourceIndex != null) {
        val dragIndicatorOffset: Int? = controller.findSlot(count)
        val finalSlot: Int = dragIndicatorOffset ?: dragSourceIndex
        // The controller is reset before onReorder runs, so rows composed during the move no
        // longer compute projected positions from a finished drag.
        controller.start = null
        controller.translation = 0.0f
        Pair(dragSourceIndex, finalSlot)
    } else {
        null
    }
    if (moveRequest == null) {
        return
    }
    // The drop sound plays for every finished drag, including a drop back in the original place,
    // which then reaches onReorder with from equal to to.
    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Drop)
    val from: Int = moveRequest.first
    val to: Int = moveRequest.second
    onReorder.value(from, to)
}
