/*
 * Lays out the composer screen inside a constrained box, switching between two modes driven by
 * heroActive. When heroActive is false, the hero panel and contextual guidance are shown and the
 * preview is inset away from them; when it is true, those insets animate to zero and a footer
 * slides in from the bottom. The hero height comes from the available height combined with pixel
 * sizes held in the shared footerPx, extraPx and headerPx states, which are also handed to the
 * hero panel. Measured sizes flow back into states the next composition reads: guidance height
 * goes into headerHeight, and the preview box size goes into sizeKey.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.round
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.ui.component.chat.ChatUiHelpers
import com.dalbenex.eltatec.ui.component.common.Prompt
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import kotlinx.coroutines.CoroutineScope
import com.eltatec.ui.component.main.screen.ComposerPreviewKind

/**
 * Collects every value and shared state the layout needs as constructor fields, so invoke only
 * takes the scope. The State and MutableState fields are read during composition, so changing any
 * of them recomposes invoke. Some of them are also written here: headerHeight, sizeKey, heroActive
 * and channelSheetOpen.
 */
internal class BoxWithConstraintsContent(
    private val density: Density,
    private val bottomBarHeight: Dp,
    private val heroBottomSpacing: Dp,
    private val footerEnabled: Boolean,
    private val hintRes: Int?,
    private val headerHeight: MutableState<Dp>,
    private val publicationCompletion: ComposerPublicationCompletion?,
    private val viewModel: MainViewModel,
    private val speechOutput: SystemSpeechOutput,
    private val headerPx: MutableIntState,
    private val footerPx: MutableIntState,
    private val extraPx: MutableIntState,
    private val heroActive: MutableState<Boolean>,
    private val viewport: VerticalScrollTransitionViewport,
    private val isSticky: Boolean,
    private val scrollState: ScrollState,
    private val showChannels: Boolean,
    private val channels: List<Channel>,
    private val onChannelIndexChange: (Int) -> Unit,
    private val channelMenuEnabled: MutableState<Boolean>,
    private val channelSheetOpen: MutableState<Boolean>,
    private val onChannelCodeChange: (String) -> Unit,
    private val pickerOpen: MutableState<Boolean>,
    private val imagePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pendingImageUri: MutableState<String?>,
    private val videoPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pendingVideoUri: MutableState<String?>,
    private val locationRequested: MutableState<Boolean>,
    private val context: Context,
    private val locationSheetOpen: MutableState<Boolean>,
    private val tagsOpen: MutableState<Boolean>,
    private val selectedIndex: MutableIntState,
    private val subtitle: State<String>,
    private val heroOffset: Dp,
    private val isFocused: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val focusRequested: MutableState<Boolean>,
    private val sheetVisible: MutableState<Boolean>,
    private val mapReady: MutableState<Boolean>,
    private val compact: Boolean,
    private val heroTitle: String,
    private val heroSubtitle: String,
    private val heroCaption: String,
    private val reveal: MutableState<Boolean>,
    private val sizeKey: MutableState<IntSize>,
    private val kind: ComposerPreviewKind,
    private val layout: DynamicLayout,
    private val heroLabel: String,
    private val heroHint: String,
    private val progressAnimatable: Animatable<Float, AnimationVector1D>,
    private val heroMinHeight: Dp,
    private val showStatus: Boolean,
    private val heroAlpha: State<Float>,
    private val offsetState: MutableState<Offset>,
) {
    // Because this is an operator, an instance is called like a function, with the
    // BoxWithConstraintsScope of the caller's BoxWithConstraints. The scope supplies maxHeight and
    // the align modifier that every child below uses.
    @Composable
    operator fun invoke(
        scope: BoxWithConstraintsScope,
    ) {
        // apply makes the scope the receiver, which is what lets Modifier.align resolve for each
        // child placed in this box.
        scope.apply {
                        // This is the height constraint of the surrounding box; if that constraint
                        // is unbounded it is Dp.Infinity, and the 420.dp cap below then decides
                        // the hero height.
                        val maxHeight = scope.maxHeight
                        // The three pixel counters are converted to Dp with the screen density;
                        // they stay 0 until something has written a measurement into them.
                        val footerHeight = with(density) { footerPx.value.toDp() }
                        val extraHeight = with(density) { extraPx.value.toDp() }
                        val headerContentHeight = with(density) { headerPx.value.toDp() }
                        // headerHeight is written by the guidance Text's onSizeChanged further
                        // down, so this frame's math uses the height measured in an earlier pass.
                        val composerHeaderHeight = headerHeight.value
                        // The hero is capped by three bounds: 55% of the height, 420.dp, and what
                        // is left after the header, bottom bar and spacing. Example: maxHeight
                        // 800, header 40, bar 80, spacing 24 gives min(440, 420, 656) = 420. With
                        // maxHeight 500 it gives min(275, 420, 356) = 275.
                        val topHeroMaxHeight = minOf(
                            minOf(
                                maxHeight * 0.55f,
                                420.dp,
                            ),
                            ChatUiHelpers.clampDpAtLeast(
                                0f,
                                maxHeight - composerHeaderHeight - bottomBarHeight - heroBottomSpacing,
                            ) as Dp,
                        )

                        // Shrink the hero to its measured content once both parts have been laid out.
                        val topHeroHeight = if (extraPx.value > 0 && headerPx.value > 0) {
                            // Example: extra content 100.dp plus header content 60.dp gives
                            // 160.dp, which is below a 420.dp cap, so the hero shrinks to 160.dp.
                            minOf(extraHeight + headerContentHeight, topHeroMaxHeight)
                        } else {
                            // Until both measurements are non-zero, for example on the first
                            // frame, the hero takes its full allowed height.
                            topHeroMaxHeight
                        }

                        // The hero panel fades in and out at the bottom of the box and is present
                        // only while heroActive is false. SquareCreateScreenLambda builds a value
                        // that is invoked with this AnimatedVisibilityScope, and it receives the
                        // measurement states, pickers and sheet toggles.
                        AnimatedVisibility(
                            visible = !heroActive.value,
                            modifier = Modifier
                                .align(Alignment.BottomCenter),
                            enter = fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
                            exit = fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small)),
                            content = {
                                SquareCreateScreenLambda(
                                    FcSpacing.loose,
                                    heroBottomSpacing,
                                    topHeroHeight,
                                    viewport,
                                    bottomBarHeight,
                                    isSticky,
                                    viewModel,
                                    footerEnabled,
                                    publicationCompletion,
                                    scrollState,
                                    footerHeight,
                                    extraPx,
                                    headerContentHeight,
                                    showChannels,
                                    channels,
                                    onChannelIndexChange,
                                    channelMenuEnabled,
                                    channelSheetOpen,
                                    onChannelCodeChange,
                                    pickerOpen,
                                    imagePicker,
                                    pendingImageUri,
                                    videoPicker,
                                    pendingVideoUri,
                                    locationRequested,
                                    context,
                                    locationSheetOpen,
                                    tagsOpen,
                                    selectedIndex,
                                    subtitle,
                                    footerPx,
                                    headerPx,
                                    heroOffset,
                                    isFocused,
                                    coroutineScope,
                                    focusRequested,
                                    sheetVisible,
                                    mapReady,
                                    compact,
                                    heroTitle,
                                    heroSubtitle,
                                    heroCaption,
                                    reveal,
                                )(this)
                            },
                        )

                        // The preview's top inset springs between 0 when the hero is active and
                        // the measured header height otherwise, so it follows header size changes
                        // smoothly.
                        val placeholderTopInset by animateDpAsState(
                            targetValue = if (heroActive.value) 0.dp else composerHeaderHeight,
                            animationSpec = FcMotion.springSpecMediumDefault(),
                            label = "heroTopInset",
                        )
                        // The bottom inset reserves the hero, its spacing and the bottom bar while
                        // the hero is inactive. Example: 160 + 24 + 80 gives a 264.dp inset; it
                        // springs to 0 when heroActive turns true.
                        val placeholderBottomInset by animateDpAsState(
                            targetValue = if (heroActive.value) {
                                0.dp
                            } else {
                                topHeroHeight + heroBottomSpacing + bottomBarHeight
                            },
                            animationSpec = FcMotion.springSpecMediumDefault(),
                            label = "heroBottomInset",
                        )

                        // The preview box fills the space left between the two animated insets and
                        // centres its content. Its measured size is stored in sizeKey on each size
                        // change.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(
                                    top = placeholderTopInset,
                                    bottom = placeholderBottomInset,
                                )
                                .onSizeChanged {
                                    // Written on every size change, including each step of the
                                    // inset animations.
                                    sizeKey.value = it
                                },
                            contentAlignment = Alignment.Center,
                        ){
                            // The generation is null when there is no publication completion,
                            // which makes the dismiss lambda passed below do nothing.
                            val publicationGeneration = publicationCompletion?.generation
                            val composerSession = viewModel.composerSession
                            // Loading is shown only while the hero is inactive and either a
                            // publish or an upload is in progress.
                            val showLoading = !heroActive.value
                                && (composerSession.contentPublishing || viewModel.contentUpload.isUploading)
                            val isPlanetRoute = viewModel.composerEditingRoute == "planet"
                            val hasDynamicLayout = viewModel.composerHasDynamicLayout
                            val isVoiceBody = viewModel.composerIsVoiceBody
                            val subtitleText = subtitle.value
                            val avatarImageUrl = viewModel.observableUser.avatarImageUrl
                            val userNickname = viewModel.observableUser.nickname
                            val isTextSubtype = viewModel.composerContentSubtype == 1
                            val isCompactHero = heroActive.value
                            val uiScale = heroAlpha.value
                            // Reading the Animatable's value here makes this block recompose on
                            // each animation frame; the float is used directly as a Dp amount.
                            val progress = progressAnimatable.value.dp
                            // The lambda is remembered per showStatus and isSticky. heroActive is
                            // a MutableState read at click time, so it needs no key. A click flips
                            // heroActive only when status is shown and the screen is not sticky.
                            val onPreviewClick = remember(showStatus, isSticky) {
                                {
                                    if (showStatus && !isSticky) {
                                        heroActive.value = !heroActive.value
                                    }
                                }
                            }
                            // This lambda is not remembered and is rebuilt on each composition. It
                            // toggles the channel sheet only when the screen is not sticky and the
                            // channel menu is enabled.
                            val onChannelClick = {
                                if (!isSticky && channelMenuEnabled.value) {
                                    channelSheetOpen.value = !channelSheetOpen.value
                                }
                            }

                            // Arguments are positional and must match ComposerPreview's parameter
                            // order exactly.
                            ComposerPreview(
                                kind,
                                publicationGeneration,
                                showLoading,
                                { publicationGeneration?.let { viewModel.dismissPublicationCompletion(false, it) } },
                                isPlanetRoute,
                                hasDynamicLayout,
                                layout,
                                heroLabel,
                                isVoiceBody,
                                heroHint,
                                subtitleText,
                                avatarImageUrl,
                                userNickname,
                                isTextSubtype,
                                isCompactHero,
                                uiScale,
                                progress,
                                heroMinHeight,
                                onPreviewClick,
                                onChannelClick,
                            )
                        }

                        // The popup anchor sits at the top start of the box and is shifted by
                        // offsetState, rounded to whole pixels. The offset lambda reads the state
                        // during placement, so moving the anchor re-places the box without
                        // recomposing it.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .offset { offsetState.value.round() },
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // The menu is shown only while the sheet is open, the menu is enabled
                            // and channel selection is not locked. Dismissing closes the sheet,
                            // choosing a channel forwards its code, and the third callback resets
                            // the channel index to 0. The popup itself is offset by
                            // FcSpacing.tight vertically.
                            ChannelMenuPopup(
                                channelSheetOpen.value
                                    && channelMenuEnabled.value
                                    && !viewModel.composerChannelSelectionLocked,
                                channels,
                                { channelSheetOpen.value = false },
                                { code -> onChannelCodeChange(code) },
                                { onChannelIndexChange(0) },
                                DpOffset(0.dp, FcSpacing.tight),
                            )
                        }

                        // The footer appears only in active hero mode, and only when footerEnabled
                        // is true.
                        val footerMediaActionVisible = heroActive.value && footerEnabled

                        // Both offset lambdas return the full footer height, so the footer slides
                        // in from just below the bottom edge and leaves the same way, while also
                        // fading.
                        AnimatedVisibility(
                            visible = footerMediaActionVisible,
                            modifier = Modifier
                                .align(Alignment.BottomCenter),
                            enter = slideInVertically(
                                animationSpec = FcMotion.springSpecMediumDefault(),
                                initialOffsetY = { it }
                            ) + fadeIn(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium)),
                            exit = slideOutVertically(
                                animationSpec = FcMotion.springSpecMediumDefault(),
                                targetOffsetY = { it }
                            ) + fadeOut(FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Medium)),
                            content = {
                                CreateFooter(
                                    compact,
                                    heroTitle,
                                    heroSubtitle,
                                    viewModel,
                                    heroCaption,
                                )
                            },
                        )

                        // The hint string is resolved only while the hero is inactive and a
                        // resource id is present; otherwise the guidance is null.
                        val contextualGuidance = if (!heroActive.value && hintRes != null) {
                            stringResource(hintRes)
                        } else {
                            null
                        }

                        if (contextualGuidance != null) {
                            Text(
                                text = contextualGuidance,
                                modifier = Modifier
                                    .align(Alignment.TopCenter)
                                    .fillMaxWidth()
                                    .onSizeChanged {
                                        // The measured height includes the padding applied after
                                        // this modifier. It feeds back into topHeroMaxHeight and
                                        // placeholderTopInset on the next composition.
                                        headerHeight.value = with(density) { it.height.toDp() }
                                    }
                                    .padding(FcSpacing.loose)
                                    .graphicsLayer {
                                        // While a publication completion exists, the text is made
                                        // fully transparent rather than removed, so it keeps its
                                        // layout space and its height measurement.
                                        alpha = if (publicationCompletion == null) 1f else 0f
                                    },
                                style = textStyle(FcTextStyle.SMALL),
                                textAlign = TextAlign.Start,
                            )
                        } else if (
                            !heroActive.value
                            && publicationCompletion == null
                            && viewModel.composerHasReceivedSnapshot
                            && speechOutput.guide != SpeechData.Unavailable
                        ) {
                            // The spoken-guide prompt appears only when there is no hint text, the
                            // hero is inactive, no completion is pending, a composer snapshot has
                            // arrived and the guide is not Unavailable.
                            Prompt {
                                // The guide content receives the same headerHeight state and
                                // density, and the value it builds is invoked with no arguments
                                // inside Prompt.
                                ComposerGuideTextContent(
                                    speechOutput,
                                    scope,
                                    headerHeight,
                                    density,
                                    context,
                                    viewModel,
                                )()
                            }
                        }
                    }
    }
}
