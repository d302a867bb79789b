/*
 * Shows the user's own channels in a card under a gradient header, each row giving the channel
 * name and its influence value, and passes a tapped channel to the view model's topic selection.
 * Below the list, an add-topic label switches the card into an inline single-line text field. In
 * that mode, row taps are disabled and a slide control scales in. Sliding hands the typed text to
 * addChannel; sliding or dismissing the keyboard clears the text and leaves add mode. All of this
 * is driven by two remembered states: the field's value and the add-mode flag.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ROTARY_COLOR
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.vanDykeColor
import com.dalbenex.eltatec.ui.component.theme.cardShape
import com.dalbenex.eltatec.ui.component.theme.warmAccent
import com.dalbenex.eltatec.ui.component.theme.fcShadow
import com.dalbenex.eltatec.utils.DrawDashLine
import com.dalbenex.eltatec.utils.FcText
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader
import com.dalbenex.eltatec.utils.SlideToUnlockButton
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismiss

/**
 * The screen reads three things from the view model: the channel list selfChannelListAll, the
 * selectTopicByChannelClick handler for a row tap, and addChannel for a new name.
 */
@Composable
fun ChannelMannagementScreen() {
    // The view model is scoped to the current context, cast to ViewModelStoreOwner, rather than to
    // the nearest navigation entry. Any caller using the same owner gets the same MainViewModel
    // instance. If the context is not a ViewModelStoreOwner, the cast throws ClassCastException.
    val model: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    val progressOrange = ROTARY_COLOR
    val fontBold = FcFontWeight.bold
    // Dark phases use the theme's content colour and light ones vanDykeColor, both at 60% alpha.
    val sketchyGray = (if (SolarThemeController.activePhase.isDark) FcColors.contentText else vanDykeColor)
        .copy(alpha = 0.6f)
    // This FocusRequester is not remembered, so each recomposition builds a new one. That is
    // harmless here because the same pass both attaches it to the text field and requests focus
    // through it in the SideEffect.
    val focusRequester = FocusRequester()
    // Holds the text field's text and selection across recompositions. It is plain remember, not
    // rememberSaveable, so typed text is lost on configuration change.
    val textFieldValue = remember { mutableStateOf(TextFieldValue()) }
    // When true, the screen is in add mode: the text field replaces the add label, row taps are
    // disabled, and the slide control is visible. Every path that leaves add mode also resets
    // textFieldValue, so re-entering starts with an empty field.
    val isAddTopicCliqued = remember {
        mutableStateOf(false)
    }
    val header: @Composable () -> Unit = {
        ChannelMannagementScreenHeader()
    }
    // The content lambda receives topSpacing from the header container and consumes it with the
    // Spacer below, so the card starts underneath the header instead of behind it.
    ScreenWithGradientHeader(
        horizontalPadding = 12.dp,
        header = header
    ) { topSpacing ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(FcSpacing.gridSeam)
        ) {
            Spacer(modifier = Modifier.height(topSpacing))

            // ── Channel info card ──────────────────────────────────────────────
            Card(
                modifier = Modifier
                    .imePadding()
                    .padding(horizontal = 12.dp, vertical = 12.dp)
                    .fcShadow(FcShadows.layer1, cardShape)
                    .fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = FcColors.surface)
            ) {
                // The bottom padding adds whatever drawerVisibleHeight() returns on top of the
                // tight spacing, keeping the last content clear of that height.
                Column(
                    modifier = Modifier
                        .padding(horizontal = FcSpacing.tight, vertical = FcSpacing.loose)
                        .padding(bottom = FcSpacing.tight + drawerVisibleHeight()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // weight(1f) lets only the list and the add entry scroll within the space left
                    // in the card. The AnimatedVisibility row sits outside this column, so the
                    // slide control stays in view however many channels there are.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                    ) {
                        // Separators are drawn only before rows after the first, so three channels
                        // give two dashed lines. An empty list draws no rows and shows only the
                        // add entry.
                        model.selfChannelListAll.forEachIndexed { index, channel ->
                            if (index > 0) {
                                DrawDashLine(color = FcColors.muted.copy(alpha = 0.2f))
                            }
                            // The row click has no ripple (indication = null). It is disabled
                            // while add mode is on, so a tap during name entry cannot also select
                            // a channel.
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = FcSpacing.gridSeam)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null,
                                        enabled = !isAddTopicCliqued.value
                                    ) {
                                        model.selectTopicByChannelClick(channel)
                                    },
                                horizontalArrangement = Arrangement.Center,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                FcText(
                                    text = channel.channelName,
                                    modifier = Modifier.weight(1f),
                                    color = sketchyGray,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // Influence is shown with plain toString, so no rounding or number
                                // formatting is applied here.
                                FcText(
                                    text = channel.influence.toString(),
                                    modifier = Modifier,
                                    color = progressOrange,
                                    fontWeight = fontBold,
                                    textAlign = TextAlign.End,
                                    style = MaterialTheme.typography.titleLarge
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                        // The text field and its decoration box share one interaction source so
                        // the decoration sees the same focus and press state as the field it
                        // wraps.
                        val interactionSourceTextfeild = remember { MutableInteractionSource() }
                        if (isAddTopicCliqued.value) {
                            // The decoration box below sets every container and indicator colour
                            // to transparent with zero content padding. Only the text and the
                            // warm-accent cursor are visible, sitting in the same 40dp slot the
                            // add label occupies.
                            BasicTextField(
                                value = textFieldValue.value,
                                onValueChange = {
                                    textFieldValue.value = it
                                },
                                modifier = Modifier
                                    .height(40.dp)
                                    .focusTarget()
                                    .focusRequester(focusRequester)
                                    .clearFocusOnKeyboardDismiss {
                                        // Dismissing the keyboard throws the typed text away and
                                        // leaves add mode. Only the slide control submits a name.
                                        textFieldValue.value = TextFieldValue()
                                        isAddTopicCliqued.value = false
                                    },
                                singleLine = true,
                                textStyle = MaterialTheme.typography.titleLarge.copy(
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FcFontWeight.default
                                ),
                                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                                keyboardActions = KeyboardActions(
                                    onDone = { }
                                ),
                                interactionSource = interactionSourceTextfeild,
                                cursorBrush = SolidColor(MaterialTheme.colorScheme.warmAccent),
                                decorationBox = { innerTextField ->
                                    TextFieldDefaults.DecorationBox(
                                        value = textFieldValue.value.text,
                                        innerTextField = innerTextField,
                                        enabled = true,
                                        singleLine = true,
                                        visualTransformation = VisualTransformation.None,
                                        interactionSource = interactionSourceTextfeild,
                                        placeholder = { },
                                        colors = TextFieldDefaults.colors(
                                            focusedContainerColor = Color.Transparent,
                                            unfocusedContainerColor = Color.Transparent,
                                            disabledContainerColor = Color.Transparent,
                                            errorContainerColor = Color.Transparent,
                                            focusedIndicatorColor = Color.Transparent,
                                            unfocusedIndicatorColor = Color.Transparent,
                                            disabledIndicatorColor = Color.Transparent
                                        ),
                                        contentPadding = PaddingValues(0.dp, 0.dp)
                                    )
                                }
                            )
                            // Focus must be requested after the focusRequester modifier has been
                            // attached in this composition, which is why the call sits in a
                            // SideEffect. The effect runs after every successful composition while
                            // the field is shown, so each recomposition in add mode requests focus
                            // again and the keyboard comes up as soon as the label is tapped.
                            SideEffect {
                                focusRequester.requestFocus()
                            }
                        } else {
                            // Tapping this label only flips the flag. The next composition swaps
                            // in the text field, the SideEffect focuses it, and the slide control
                            // starts its scale-in.
                            Text(
                                modifier = Modifier
                                    .height(40.dp)
                                    .padding(start = 0.dp, top = FcSpacing.gridSeam)
                                    .clickable(
                                        interactionSource = remember { MutableInteractionSource() },
                                        indication = null
                                    ) {
                                        isAddTopicCliqued.value = true
                                    }, text = stringResource(R.string.add_topic), color = FcColors.shadow.copy(0.25f), fontWeight = fontBold,
                                style = MaterialTheme.typography.titleLarge
                            )
                        }
                    }
                    // Both directions use the same small-movement spring, so the slide control
                    // grows in on entering add mode and shrinks out on leaving it. The row keeps
                    // its space during the exit animation.
                    AnimatedVisibility(
                        visible = isAddTopicCliqued.value,
                        enter = scaleIn(animationSpec = FcMotion.springSpec(FcMotion.Movement.Small)),
                        exit = scaleOut(animationSpec = FcMotion.springSpec(FcMotion.Movement.Small))
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(vertical = FcSpacing.gridSeam)
                                .fillMaxWidth(),
                            horizontalArrangement = Arrangement.Center
                        ) {
                            // The order matters. addChannel reads the text before the field is
                            // reset, so typing "News" and sliding sends "News"; resetting first
                            // would send an empty string. The text is passed as typed, with no
                            // trimming or blank check. Clearing the flag last hides both the field
                            // and this control.
                            SlideToUnlockButton {
                                model.addChannel(textFieldValue.value.text)
                                textFieldValue.value = TextFieldValue()
                                isAddTopicCliqued.value = false
                            }
                        }
                    }
                }
            }
        }
    }
}

/** The title the gradient header shows over the channel list. */
@Composable
private fun ChannelMannagementScreenHeader() {
    // The title has no explicit colour, so it takes the content colour in effect where the
    // gradient header places it.
    Text(
        text = stringResource(R.string.oneself_channel_manage),
        style = MaterialTheme.typography.titleLarge,
    )
}
