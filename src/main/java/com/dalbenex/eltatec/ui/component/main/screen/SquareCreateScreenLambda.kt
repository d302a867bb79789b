/*
 * Lays out the composer screen as a fixed-height header box above a bottom spacer. Inside the
 * header, a scrollable column holds two groups: a toolbar built from composable action buttons
 * chosen by MainViewModel flags, and a publishing area with options and a navigation slider that
 * discards or submits the composition. Most screen state lives in MutableState and MutableIntState
 * holders owned by the caller, which this code both reads and writes, including measured widths
 * and dialog, picker and slide flags. While isBusy is set, or an upload error is pending with
 * preserved files, an overlay covers the header, swallows all touch input and offers retry or
 * removal actions.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.common.staggeredAppearance
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.common.verticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.voice.OnDeviceSpeech
import com.dalbenex.eltatec.ui.component.main.AdaptiveLayoutFunction
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion
import com.dalbenex.eltatec.ui.component.main.MainLayerModifier
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.isReadyForSmartUpload
import com.dalbenex.eltatec.ui.component.main.retryPreservedContentUpload
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.AccessibilityActionOwner
import com.eltatec.ui.component.main.screen.ComposerActionsLayout
import com.eltatec.ui.component.main.screen.ComposerPublishingOptions
import com.eltatec.ui.component.main.screen.DispatchedLambda
import com.eltatec.ui.component.main.screen.IntSizeStateSetter
import com.eltatec.ui.component.main.screen.LiveRegionDescriptionLambda
import com.eltatec.ui.component.main.screen.MainScreenLambda2
import com.eltatec.ui.component.main.screen.MainScreenStateSetter
import com.eltatec.ui.component.main.screen.ComposerNavigationSlider
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.unit.IntSize

/**
 * Plain constructor values such as isBusy, hasInput, completion and channels are fixed when the
 * instance is built, so passing new ones takes a new instance. Only the State, MutableState and
 * MutableIntState holders carry changes made after construction, and invoke writes several of
 * them, such as widths, picker, dialog and slide flags, for the caller to read.
 */
internal class SquareCreateScreenLambda(
    private val edgePadding: Dp,
    private val bottomPadding: Dp,
    private val headerHeight: Dp,
    private val viewport: VerticalScrollTransitionViewport,
    private val bottomSpacing: Dp,
    private val isBusy: Boolean,
    private val model: MainViewModel,
    private val hasInput: Boolean,
    private val completion: ComposerPublicationCompletion?,
    private val scrollState: ScrollState,
    private val bottomInset: Dp,
    private val toolbarWidthState: MutableIntState,
    private val sliderOffset: Dp,
    private val sliderEnabled: Boolean,
    private val channels: List<Channel>,
    private val onChannelSelected: (Int) -> Unit,
    private val menuOpenState: MutableState<Boolean>,
    private val dialogOpenState: MutableState<Boolean>,
    private val onTextChanged: (String) -> Unit,
    private val pickerOpenState: MutableState<Boolean>,
    private val imageLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pendingImageState: MutableState<String?>,
    private val videoLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pendingVideoState: MutableState<String?>,
    private val sheetOpenState: MutableState<Boolean>,
    private val context: Context,
    private val dialogState: MutableState<Boolean>,
    private val sendDialogState: MutableState<Boolean>,
    private val sendWidthState: MutableIntState,
    private val editingTextState: State<String?>,
    private val bottomRowWidthState: MutableIntState,
    private val actionWidthState: MutableIntState,
    private val optionsOffset: Dp,
    private val publicationSettingsState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val slideCompletedState: MutableState<Boolean>,
    private val slideState: MutableState<Boolean>,
    private val slideSheetState: MutableState<Boolean>,
    private val useFirstText: Boolean,
    private val firstText: String,
    private val secondText: String,
    private val suffixText: String,
    private val retryState: MutableState<Boolean>
) {

    // Being an operator, the instance is called like a function. The suppression covers the casts
    // of helper objects such as AdaptiveLayoutFunction and MainScreenLambda2 to Compose function
    // types further down.
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // The horizontal edgePadding applies to the header and to the trailing spacer alike; the
        // bottom padding sits below the spacer.
        Column(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = edgePadding).padding(bottom = bottomPadding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            // The header height is fixed at headerHeight, and both overlays use matchParentSize,
            // so they cover exactly this box. Registering it as the scroll-transition viewport,
            // with a top inset of FcSpacing.loose, lets verticalScrollEdgeTransition further down
            // react to content scrolling past its edges.
            Box(
                modifier = Modifier.fillMaxWidth().height(headerHeight).verticalScrollTransitionViewport(
                    viewport = viewport, topInset = FcSpacing.loose
                ), contentAlignment = Alignment.TopStart
            ) {
                // All three conditions must hold, so an error with an empty preserved file list
                // shows no error overlay. The !isBusy term also makes the busy overlay win over
                // the error overlay.
                val showError = !isBusy && model.uploadError != null && model.preservedContentUploadFiles.isNotEmpty()
                // True when any of the three holds. It keys the graphics layer block below and,
                // together with isBusy, clears the scrolling content's semantics, so while an
                // overlay is up the content underneath is replaced for accessibility.
                val hasContentOrError = hasInput || completion != null || showError
                // Scrolling is disabled while busy. The layer block is remembered with
                // hasContentOrError as its key, so it is rebuilt only when that flag flips, not on
                // every recomposition.
                Column(
                    modifier = Modifier.layout(AdaptiveLayoutFunction(edgePadding.value, 4) as MeasureScope.(Measurable, Constraints) -> MeasureResult).fillMaxSize().verticalScroll(scrollState, enabled = !isBusy)
                        .padding(start = edgePadding, end = edgePadding, bottom = edgePadding)
                        .graphicsLayer(remember(hasContentOrError) { MainLayerModifier(hasContentOrError, 5) as GraphicsLayerScope.() -> Unit })
                        .then(
                            if (isBusy || hasContentOrError) Modifier.clearAndSetSemantics(remember { MainScreenLambda2(24) as SemanticsPropertyReceiver.() -> Unit })
                            else Modifier
                        ),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Two sibling columns come from one body. Index 0 is the toolbar, reports its
                    // size into toolbarWidthState and gets top padding. Index 1 gets a minimum
                    // height of headerHeight minus bottomInset, clamped at zero; for example,
                    // 600dp minus 80dp gives 520dp, and a 700dp inset gives 0dp.
                    repeat(2) { groupIndex ->
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .then(
                                    if (groupIndex == 0) Modifier.onSizeChanged(remember { IntSizeStateSetter(toolbarWidthState, 6) as (IntSize) -> Unit })
                                    else Modifier.heightIn(min = (headerHeight - bottomInset).coerceAtLeast(0.dp))
                                ).padding(
                                    top = if (groupIndex == 0) FcSpacing.loose else 0.dp
                                ), verticalArrangement = Arrangement.spacedBy(0.dp), horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            if (groupIndex == 0) {
                                // Until the view model has received a snapshot, group 0 draws
                                // nothing but still applies its padding and reports its size.
                                if (model.composerHasReceivedSnapshot) {
                                    // The list is rebuilt on each recomposition and its order is
                                    // the order handed to ComposerActionsLayout. Actions are added
                                    // conditionally, so the count varies, and that count is reused
                                    // as the handle bar's stagger index.
                                    val actions = mutableListOf<@Composable () -> Unit>()
                                    actions.add {
                                        // The content object is constructed and then invoked at
                                        // once by the trailing parentheses.
                                        ChannelMenuContent(
                                            model = model, channels = channels, onChannelIndex = onChannelSelected, channelMenuBlocked = dialogOpenState, channelMenuExpanded = menuOpenState, onChannelCode = onTextChanged)()
                                    }
                                    actions.add {
                                        PlainActionContent(
                                            onSelectIndex = onChannelSelected
                                        )()
                                    }
                                    // The speech-based channel action is offered only when
                                    // OnDeviceSpeech.canOffer is true at composition time.
                                    if (OnDeviceSpeech.canOffer) {
                                        actions.add { channelOfferAction(onSetChannelId = onChannelSelected) }
                                    }
                                    actions.add {
                                        // The pickerOpenState handed in as pickerExpanded is also
                                        // the holder that onPickerToggle writes, so toggling the
                                        // picker feeds straight back into its expanded state.
                                        mediaAction(
                                            imageLauncher = imageLauncher, videoLauncher = videoLauncher, pickerExpanded = pickerOpenState, pendingImageFlag = pendingImageState, pendingVideoFlag = pendingVideoState, model = model, isBusy = isBusy, onPickerToggle = { pickerOpenState.value = it })
                                    }
                                    actions.add { sheetAction(onClick = { sheetOpenState.value = true }) }
                                    actions.add {
                                        // Both holders are remembered inside the action lambda, so
                                        // they belong to wherever ComposerActionsLayout composes
                                        // that lambda. They start at false and -1.
                                        ThemeColorMenuButton(context, model, remember { mutableStateOf(false) }, remember { mutableIntStateOf(-1) })
                                    }
                                    // Share is hidden only for the relation types "quote" and
                                    // "public_comment"; a null or any other relation type shows
                                    // it.
                                    if (model.composerRelationType !in listOf("quote", "public_comment")) {
                                        actions.add { shareAction(context = context, setDialogVisible = { dialogState.value = true }) }
                                    }
                                    if (model.composerHasValidContent) {
                                        // Send appears only when the composer has valid content;
                                        // it writes its width into sendWidthState and its dialog
                                        // flag into sendDialogState.
                                        actions.add { sendAction(context = context, sendWidthState = sendWidthState, sendDialogVisible = sendDialogState, model = model) }
                                    }
                                    // The draft action needs any one of four signals: valid
                                    // content, text being edited, a content time, or authored
                                    // state.
                                    if (model.composerHasValidContent || editingTextState.value != null || model.composerContentTime != null || model.composerHasAuthoredState) {
                                        actions.add { draftAction(model = model) }
                                    }
                                    // Shown when the subtype is 1, or when all five planet-route
                                    // conditions hold. For example, with subtype 0, valid content,
                                    // route "planet" and edited text but a relation type of
                                    // "quote", it is not added.
                                    if (model.composerContentSubtype == 1 ||
                                        (model.composerHasValidContent && model.composerEditingRoute == "planet" && editingTextState.value != null && model.composerRelationType == null && model.composerSeriesTargetContentCode == null)
                                    ) {
                                        actions.add { ComposerSubtypeActionContent(model = model)() }
                                    }

                                    // Entry animation follows composerToolsHaveEntered, and the
                                    // shared viewport lets the buttons react to scrolling at the
                                    // header edges.
                                    ComposerActionsLayout(
                                        actions = actions, animateEntry = model.composerToolsHaveEntered, edgeTransitionViewport = viewport
                                    )
                                    // The handle row reports its size into bottomRowWidthState,
                                    // can shrink to zero scale at the viewport edge, and uses
                                    // actions.size as its stagger index. With seven actions added,
                                    // it gets index 7, one past the count of buttons.
                                    Box(
                                        modifier = Modifier.fillMaxWidth().onSizeChanged(remember { IntSizeStateSetter(bottomRowWidthState, 7) as (IntSize) -> Unit })
                                            .verticalScrollEdgeTransition(
                                                viewport = viewport, minimumScale = 0f, edgeInset = 1.dp
                                            ).padding(horizontal = 0f.dp, vertical = FcSpacing.loose).staggeredAppearance(
                                                revealed = model.composerToolsHaveEntered,
                                                staggerIndex = actions.size,
                                                animationSpec = FcMotion.springSpecMediumDefault()
                                            ).then(Modifier.clearAndSetSemantics(remember { MainScreenLambda2(25) as SemanticsPropertyReceiver.() -> Unit })), contentAlignment = Alignment.Center
                                    ) {
                                        // A 52dp by 3.33dp pill drawn at 25 percent of the
                                        // onBackground colour.
                                        Box(
                                            modifier = Modifier.size(width = 52.dp, height = 3.33f.dp)
                                                .background(
                                                    color = FcColors.onBackground.copy(alpha = 0.25f), shape = CircleShape
                                                )
                                        )
                                    }

                                }
                            } else {
                                // Group 1 is also gated on the snapshot, but its minimum height
                                // set above applies either way, so the group keeps its space while
                                // empty.
                                if (model.composerHasReceivedSnapshot) {
                                    Box(
                                        modifier = Modifier.fillMaxWidth().onSizeChanged(remember { IntSizeStateSetter(actionWidthState, 8) as (IntSize) -> Unit }),
                                        contentAlignment = Alignment.TopStart
                                    ) {
                                        // Options are interactive only when not busy and the
                                        // composer is in publication settings. onSchedule flips
                                        // publicationSettingsState rather than setting it.
                                        ComposerPublishingOptions(
                                            main = model, enabled = !isBusy && model.composerInPublicationSettings, onSchedule = { publicationSettingsState.value = !publicationSettingsState.value })
                                        // Outside publication settings, a transparent box composed
                                        // after the options sits on top of them at the same size.
                                        // Taps land on it with no ripple and run DispatchedLambda
                                        // with the coroutine scope and scroll state.
                                        if (!model.composerInPublicationSettings) {
                                            val eventInteraction = remember { MutableInteractionSource() }
                                            Box(
                                                modifier = Modifier.matchParentSize().clickable(
                                                    interactionSource = eventInteraction, indication = null, onClick = DispatchedLambda(scope, scrollState, 1) as () -> Unit
                                                )
                                            )
                                        }
                                    }
                                    // The slider is pushed down by headerHeight minus bottomInset,
                                    // sliderOffset and the 48dp slider slot, with a floor of
                                    // FcSpacing.loose. For example, 600dp, 80dp and 40dp give
                                    // 432dp.
                                    Spacer(
                                        modifier = Modifier.height((headerHeight - bottomInset - sliderOffset - 48.dp).coerceAtLeast(FcSpacing.loose))
                                    )
                                    // While busy and before the primary slide has completed, a
                                    // 48dp spacer holds the slider's place so the layout does not
                                    // jump. Once onPrimaryCompleted sets slideCompletedState, the
                                    // slider stays even while busy, with its primary side hidden.
                                    if (isBusy && !slideCompletedState.value) {
                                        Spacer(
                                            modifier = Modifier.height(48.dp)
                                        )
                                    } else {
                                        // The primary side discards the composition, using
                                        // slideState for the delete confirmation. The secondary
                                        // side submits, is gated by sliderEnabled, and uses
                                        // slideSheetState to request a shake.
                                        ComposerNavigationSlider(
                                            primaryVisible = !isBusy, secondaryVisible = sliderEnabled, onPrimaryAction = {
                                                discardComposer(
                                                    model = model, context = context, showExistingContentDeleteConfirmation = slideState
                                                )
                                            }, onSecondaryAction = {
                                                submitPublication(
                                                    canSubmit = sliderEnabled, context = context, model = model, shouldShake = slideSheetState
                                                )
                                            }, onPrimaryCompleted = remember {
                                                // Remembered once, so the same setter instance is
                                                // passed on every recomposition.
                                                MainScreenStateSetter(
                                                    slideCompletedState, 23
                                                )
                                            }
                                        )
                                    }

                                }
                            }

                        }

                    }

                }
                // Busy takes precedence; the error overlay is reached only through the else
                // branch.
                if (isBusy) {
                    // pointerInput is keyed on Unit, so the consuming loop starts once and lives
                    // as long as the box is composed. The live-region properties are built from
                    // hasInput, completion and the three texts on each recomposition.
                    Box(
                        modifier = Modifier.matchParentSize().pointerInput(Unit) {
                            // Consumes every pointer event so the content underneath can't be touched
                            awaitPointerEventScope {
                                // The loop suspends between events and ends when the box leaves
                                // composition and its coroutine is cancelled.
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        }.semantics(
                            mergeDescendants = false,
                            properties = LiveRegionDescriptionLambda(
                                hasInput, completion, useFirstText, firstText, secondText, suffixText
                            )
                        ), contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose),
                            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // useFirstText picks which string is shown. The busy indicator is on
                            // only while input exists and no completion has arrived. The text's
                            // own semantics are cleared and replaced, leaving the surrounding
                            // box's semantics block, which receives the same values, to carry the
                            // description.
                            showBusyStatus(
                                text = if (useFirstText) {
                                    firstText
                                } else {
                                    secondText
                                },
                                busy = hasInput && completion == null,
                                modifier = Modifier.fillMaxWidth().clearAndSetSemantics(remember { MainScreenLambda2(22) as SemanticsPropertyReceiver.() -> Unit }),
                                contentDescription = suffixText
                            )
                            // Retry is offered only for input without a completion, and only when
                            // the view model reports it is ready for smart upload.
                            if (hasInput && completion == null && model.isReadyForSmartUpload()) {
                                showPlainAction(
                                    label = stringResource(2131951958), onClick = {
                                        model.retryPreservedContentUpload()
                                    }
                                )
                            }

                        }

                    }

                } else if (showError) {
                    // This overlay blocks touches the same way as the busy overlay but sets no
                    // live-region semantics on the box.
                    Box(
                        modifier = Modifier.matchParentSize().pointerInput(Unit) {
                            // Consumes every pointer event so the content underneath can't be touched
                            awaitPointerEventScope {
                                while (true) {
                                    awaitPointerEvent().changes.forEach { it.consume() }
                                }
                            }
                        }, contentAlignment = Alignment.Center
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose),
                            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // showError already required uploadError to be non-null when this
                            // branch was chosen; the fallback to an empty string keeps the text
                            // parameter non-null.
                            showBusyStatus(
                                text = model.uploadError ?: "",
                                busy = true,
                                modifier = Modifier.fillMaxWidth().semantics(
                                    mergeDescendants = false, properties = remember { MainScreenLambda2(23) as SemanticsPropertyReceiver.() -> Unit }
                                )
                            )
                            // Two actions side by side, separated by a 1dp by 16dp divider at 10
                            // percent onBackground.
                            Row(
                                modifier = Modifier,
                                horizontalArrangement = Arrangement.spacedBy(FcSpacing.loose),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The handler is built from the model, the context and retryState.
                                showPlainAction(
                                    label = stringResource(2131953108), onClick = AccessibilityActionOwner(
                                        model, 17, context, retryState
                                    )
                                )
                                Box(
                                    modifier = Modifier.width(1.dp).height(16.dp).background(
                                        FcColors.onBackground.copy(alpha = 0.1f)
                                    )
                                )
                                // A new action object wrapping the model is built on each
                                // recomposition.
                                showPlainAction(
                                    label = stringResource(2131952262), onClick = RemovePreservedContentUploadAction(model)
                                )
                            }

                        }

                    }

                }
            }
            // The spacer sits below the header box, outside the scrolling area, and takes the
            // fixed bottomSpacing.
            Spacer(modifier = Modifier.height(bottomSpacing))
        }

    }
}
