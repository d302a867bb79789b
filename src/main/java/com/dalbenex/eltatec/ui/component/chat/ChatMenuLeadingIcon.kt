/*
 * Shows one header control whose icon, description and action all depend on whether the speech
 * output's guide is Downloadable. In that case it shows a download icon with the download-data
 * label. Otherwise it shows a question mark with the help label.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.QuestionMark
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.main.MainViewModel

internal class ChatMenuLeadingIcon(
    private val output: SystemSpeechOutput,
    private val color: Long,
    private val context: Context,
    private val focusManager: FocusManager,
    private val mainViewModel: MainViewModel,
) {
    @Composable
    fun Content() {
        val downloadable = output.guide == SpeechData.Downloadable
        val icon = if (downloadable) Icons.Rounded.Download else Icons.Rounded.QuestionMark
        val description = stringResource(if (downloadable) R.string.speech_recognition_download_data else R.string.speech_recognition_help)
        // ChatTask gets the same downloadable flag, so the action it runs matches the icon shown.
        // It is rebuilt on every recomposition.
        val action = ChatTask(0, output, context, focusManager, mainViewModel, downloadable)
        ChatHeaderControl(icon, description, Color(color.toULong())) { action() }
    }
}
