/*
 * Shows a bottom-sheet form for creating or editing a channel. A name field and an intro field sit
 * in a rounded surface panel, with a slide-to-confirm control below it. The text lives in
 * remembered MutableState holders seeded from existingChannel. Those same holders go to
 * ComposerSendAction, so the action works on the state the fields edit. Each field's interaction
 * source reports its focus, which drives the dimming of the other field, and typing a name resets
 * the error flag that shows the error text.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.DrawDashLine
import com.dalbenex.eltatec.utils.FcTextField
import com.dalbenex.eltatec.utils.SlideToUnlockButton
import com.dalbenex.eltatec.utils.clearFocusOnKeyboardDismiss

/**
 * A null existingChannel starts both fields empty. mainViewModel defaults to the instance that
 * viewModel() returns for the current ViewModelStoreOwner.
 */
@Composable
fun ChannelSelectionSheet(
    onDismiss: () -> Unit,
    mainViewModel: MainViewModel = viewModel(),
    existingChannel: Channel? = null
) {
    // Keyed on existingChannel?.id, so opening the sheet for a channel with a different id reseeds
    // the text. If the key stays the same, for example null to null, the typed text survives
    // recomposition.
    val nameState = remember(existingChannel?.id) { mutableStateOf(existingChannel?.channelName ?: "") }
    val introState = remember(existingChannel?.id) { mutableStateOf(existingChannel?.channelIntro ?: "") }
    // These delegated vars read and write the holders that are later handed to ComposerSendAction,
    // so edits made here reach the action with no extra wiring.
    var channelName by nameState
    var channelIntro by introState
    // This flag is not keyed on the channel, so it survives a change of existingChannel until the
    // user types in the name field.
    val nameErrorState = remember { mutableStateOf(false) }
    var showNameError by nameErrorState

    val colors = FcColors

    // Each field gets its own interaction source so the other field can watch its focus.
    // collectIsFocusedAsState turns the focus interactions into State, and the text styles below
    // recompose when it changes.
    val nameInteraction = remember { MutableInteractionSource() }
    val introInteraction = remember { MutableInteractionSource() }
    val isNameFocused = nameInteraction.collectIsFocusedAsState()
    val isIntroFocused = introInteraction.collectIsFocusedAsState()

    Column(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().padding(FcSpacing.tight),
        verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives this panel all the height left after the button row. Inside the panel,
        // the intro field's own weight takes whatever the name field, the dash line and the error
        // text leave over.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .background(colors.surface, createSquircleShape(12.dp))
                .padding(FcSpacing.loose),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.tight),
            horizontalAlignment = Alignment.Start
        ) {
            // Each field dims while the other one has focus
            FcTextField(
                value = channelName,
                onValueChange = { channelName = it; showNameError = false },
                placeholder = { Text("채널 이름") },
                modifier = Modifier.fillMaxWidth().clearFocusOnKeyboardDismiss(),
                containerColor = Color.Transparent,
                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, color = colors.onSurface.copy(alpha = if (isIntroFocused.value) 0.25f else 1f)),
                singleLine = true,
                interactionSource = nameInteraction,
            )
            DrawDashLine(colors.onSurface.copy(alpha = 0.2f))
            // verticalScroll lets a long intro scroll inside its weighted space instead of growing
            // the panel past the button row.
            FcTextField(
                value = channelIntro,
                onValueChange = { channelIntro = it },
                placeholder = { Text("채널 소개") },
                modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).clearFocusOnKeyboardDismiss(),
                containerColor = Color.Transparent,
                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center, fontSize = 17.sp, lineHeight = 26.sp, color = colors.onSurface.copy(alpha = if (isNameFocused.value) 0.25f else 1f)),
                interactionSource = introInteraction,
            )
            // The text stays visible until the next edit of the name, because the name field's
            // onValueChange sets the flag back to false.
            if (showNameError) {
                Text(stringResource(2131951993), color = MaterialTheme.colorScheme.error)
            }
        }
        // heightIn(70.dp) sets only a minimum height, so the slide control's row can grow taller
        // but never shorter than 70 dp.
        Row(modifier = Modifier.fillMaxWidth().heightIn(70.dp), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
            // A blank name or one with an emoji shows the error. Creating sends the name and the
            // intro; editing copies the existing channel with both fields. The sheet closes once
            // the request is sent.
            @Suppress("UNCHECKED_CAST")
            SlideToUnlockButton(onUnlock = ComposerSendAction(existingChannel, mainViewModel, onDismiss,
                nameState as MutableState<Any?>, nameErrorState as MutableState<Any?>, introState as MutableState<Any?>))
        }
    }
}
