/*
 * Adds a help entry, drawn inside Prompt, to a dropdown menu. When clicked, the entry runs
 * BaristaSpeakAction for the given topic. The speech output from LocalSpeechOutput and the context
 * from LocalContext are passed to that action, together with close and the optional callback.
 */
package com.dalbenex.eltatec.ui.component.common.barista

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.Prompt
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.utils.ListItemDivider

// 도움말 메뉴 항목: 음성 안내를 쓸 수 없으면 아무것도 표시하지 않는다.
@Composable
fun BaristaHelpButton(
    topic: BaristaTopic,
    close: () -> Unit,
    callback: (() -> Unit)? = null
) = Prompt {
    val context = LocalContext.current
    val audio = LocalSpeechOutput.current
    // Returning here also skips the divider, so an Unavailable guide leaves nothing in the menu.
    if (audio.guide == SpeechData.Unavailable) return@Prompt
    val cached = audio.guide == SpeechData.Downloadable
    // The label is resolved in both cases because it always feeds the semantics description, even
    // when the visible text differs.
    val label = stringResource(if (cached) R.string.action_barista_lyric else R.string.action_barista)
    ListItemDivider(0.dp)
    FcDropdownMenuItem(
        text = { Text(if (cached) label else "??", color = MaterialTheme.colorScheme.onSurface) },
        onClick = { BaristaSpeakAction(close, audio, context, callback, topic, 2).invoke() },
        modifier = Modifier.semantics { contentDescription = label }
    )
}
