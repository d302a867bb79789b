/*
 * Builds the dropdown entries for choosing the on-device speech language. Installed tags from
 * OnDeviceSpeech.languages save the choice through ChatVoiceLanguage, report it via onChoose and
 * close the menu. Downloadable tags sit under an expandable submenu and are saved and reported
 * only once their download finishes. hasLanguageChoices is false when at most one language is
 * installed and none is downloadable.
 */
package com.dalbenex.eltatec.ui.component.common.voice

import com.dalbenex.eltatec.ui.component.chat.ChatVoiceLanguage
import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.FcExpandableMenuItem
import com.dalbenex.eltatec.utils.AppFeedback

/**
 * Shared in-menu STT-language entries — the installed batch, then the
 * still-downloadable batch under an expandable submenu.
 *
 * @param onChoose called with the chosen language tag.
 */
@Composable
@JvmName("VoiceLanguageMenuItems_3IgeMak")
fun VoiceLanguageMenuItems(
    selected: String?,
    tint: androidx.compose.ui.graphics.Color,
    close: () -> Unit,
    onChoose: (String) -> Unit,
) {
    val context = LocalContext.current
    // A null language list yields no installed entries.
    for (tag in OnDeviceSpeech.languages.orEmpty()) {
        FcDropdownMenuItem(
            text = { Text(text = OnDeviceSpeech.displayNameOf(tag), color = tint) },
            onClick = {
                ChatVoiceLanguage.saveVoiceLanguage(context, tag)
                onChoose(tag)
                close()
            },
            trailingIcon = {
                if (tag == selected) {
                    // The check appears only on the tag equal to selected; a null selected marks
                    // none.
                    Icon(Icons.Rounded.Check, contentDescription = null, tint = tint)
                }
            },
        )
    }
    val downloadable = OnDeviceSpeech.downloadable
    // The submenu is left out entirely when nothing is downloadable.
    if (downloadable.isNotEmpty()) {
        FcExpandableMenuItem(
            text = { Text(text = stringResource(R.string.fc_voice_language_more), color = tint) },
            actions = {
                val downloading = OnDeviceSpeech.downloading != null
                for (tag in downloadable) {
                    // Every downloadable entry is disabled while any download is running, so only
                    // one can be started from here.
                    FcDropdownMenuItem(
                        text = { Text(text = OnDeviceSpeech.displayNameOf(tag), color = tint) },
                        onClick = {
                            close()
                            downloadLanguage(context, tag) { done ->
                                ChatVoiceLanguage.saveVoiceLanguage(context, done)
                                // This runs from the download callback, after the menu has already
                                // closed.
                                onChoose(done)
                            }
                        },
                        enabled = !downloading,
                    )
                }
            },
        )
    }
}

/**
 * Starts downloading [tag] unless a download is already running, shows a
 * "downloading" notice, and hands the tag to [onDone] from the download callback.
 */
fun downloadLanguage(
    context: Context,
    tag: String,
    onDone: (String) -> Unit,
) {
    // A second request during a running download returns without showing a notice, so its onDone
    // never fires.
    if (OnDeviceSpeech.downloading != null) return
    AppFeedback.showInfo(R.string.fc_voice_language_downloading)
    OnDeviceSpeech.download(context, tag) {
        // The requested tag is reported, not a value from the callback.
        onDone(tag)
    }
}

/** True when the picker has anything to offer beyond a single language. */
val hasLanguageChoices: Boolean
    get() = OnDeviceSpeech.languages.orEmpty().size > 1 || OnDeviceSpeech.downloadable.isNotEmpty()
