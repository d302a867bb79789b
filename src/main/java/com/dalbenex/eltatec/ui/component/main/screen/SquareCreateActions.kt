package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.FcText
import com.eltatec.ui.component.main.screen.MediaPickerClickHandler
import com.eltatec.ui.component.main.screen.OptionSelectAction

/** Opens the voice recorder sheet (index 5 of [onSetChannelId]). */
@Composable
internal fun channelOfferAction(onSetChannelId: (Int) -> Unit) {
    showPlainAction(
        label = stringResource(R.string.composer_voice_offer),
        onClick = remember(onSetChannelId) { OptionSelectAction(onSetChannelId, 5) },
    )
}

/** The media action: toggles the picker menu, whose items pick an image or a video for the composer. */
@Composable
internal fun mediaAction(
    imageLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    videoLauncher: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    pickerExpanded: MutableState<Boolean>,
    pendingImageFlag: MutableState<String?>,
    pendingVideoFlag: MutableState<String?>,
    model: MainViewModel,
    isBusy: Boolean,
    onPickerToggle: (Boolean) -> Unit,
) {
    Box {
        showPlainAction(label = stringResource(R.string.send_photos), onClick = { onPickerToggle(!pickerExpanded.value) })
        FcDropdownMenu(expanded = pickerExpanded.value, onDismissRequest = { onPickerToggle(false) }) {
            FcDropdownMenuItem(
                text = { FcText(text = stringResource(R.string.content_image_description)) },
                onClick = { MediaPickerClickHandler(isBusy, model, pickerExpanded, imageLauncher, pendingImageFlag, 0).invoke() },
            )
            FcDropdownMenuItem(
                text = { FcText(text = stringResource(R.string.composer_media_video)) },
                onClick = { MediaPickerClickHandler(isBusy, model, pickerExpanded, videoLauncher, pendingVideoFlag, 1).invoke() },
            )
        }
    }
}

/** Opens the composer's location sheet. */
@Composable
internal fun sheetAction(onClick: () -> Unit) {
    showPlainAction(label = stringResource(R.string.map_your_location), onClick = onClick)
}

/** Opens the share dialog. */
@Composable
internal fun shareAction(context: Context, setDialogVisible: () -> Unit) {
    showPlainAction(label = stringResource(R.string.share), onClick = {
        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open)
        setDialogVisible()
    })
}

/** Opens the send dialog while no publish runs; reports its width into [sendWidthState]. */
@Composable
internal fun sendAction(
    context: Context,
    sendWidthState: MutableIntState,
    sendDialogVisible: MutableState<Boolean>,
    model: MainViewModel,
) {
    Box(modifier = Modifier.onSizeChanged { sendWidthState.intValue = it.width }) {
        showPlainAction(label = stringResource(R.string.action_send), onClick = {
            if (!model.composerSession.isContentPublishWaiting()) {
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open)
                sendDialogVisible.value = true
            }
        })
    }
}

/** Keeps the post as a draft: publishing then saves it instead (toggles the setting). */
@Composable
internal fun draftAction(model: MainViewModel) {
    showPlainAction(
        label = stringResource(R.string.composer_save_draft),
        onClick = { model.setComposerSaveAsDraft(!model.composerPublicationSettings.saveAsDraft) },
    )
}
