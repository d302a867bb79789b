/*
 * Draws the composer guide text at the top of a constrained box and makes it speak when tapped.
 * While voice data is still downloadable it shows the publish-method string and a tap launches the
 * installer; otherwise it shows the next-start string and a tap reads the eligibility topic. The
 * measured height of the text is written into a shared Dp state. When visual accessibility
 * feedback is on, the spoken lines are also joined and passed to the model's presentation sink.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.material3.Text

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.eltatec.ui.component.main.screen.DpSizeStateSetter
import androidx.compose.ui.unit.IntSize

internal class ComposerGuideTextContent(
    private val output: SystemSpeechOutput,
    private val scope: BoxWithConstraintsScope,
    private val state: MutableState<Dp>,
    private val density: Density,
    private val context: Context,
    private val model: MainViewModel
) {
    @Composable
    operator fun invoke() {
        // Only the Downloadable guide value picks the publish-method string; every other value
        // picks the next-start string.
        val guideText = stringResource(if (output.guide == SpeechData.Downloadable) R.string.composer_guide_choose_publish_method else R.string.composer_guide_next_start)
        Text(
            text = guideText,
            modifier = with(scope) {
                // The alignment comes from the box scope, so this Text must stay a direct child of
                // that box. The size callback is remembered for each state and density pair, so it
                // is not rebuilt on every recomposition.
                Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    // Reports the measured height of the guide back into the shared state.
                    .onSizeChanged(remember(state, density) { DpSizeStateSetter(density, state, 0) as (IntSize) -> Unit })

                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                        // The sink is passed only while visual accessibility feedback is enabled
                        // and is null otherwise, so the lines are spoken but not shown; the click
                        // draws no indication.
                        output.speak(context, model.visualSpeechPresentationSink().takeIf { model.visualAccessibilityFeedbackEnabled })
                    }
                    .padding(FcSpacing.loose)
            },
            style = FcTextStyle.SMALL.textStyle(),
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Reads the composer guide aloud through the barista; while voice data can still be installed,
 * the installer opens instead. [sink], when given, is also shown the lines being read.
 */
internal fun SystemSpeechOutput.speak(context: Context, sink: ((String) -> Unit)?) {
    // When voice data is downloadable the install intent is launched, and nothing is spoken or
    // sent to the sink.
    if (guide == SpeechData.Downloadable) {
        launchIntent(context)
        return
    }
    BaristaSpeaker.speakTopic(context, BaristaTopic.COMPOSER_ELIGIBILITY)
    // The lines are read from the speaker after the topic has been started.
    val lines = BaristaSpeaker.guideLines
    // Each line is resolved to text and joined with single spaces into one string; a null sink or
    // an empty line list sends nothing.
    if (sink != null && lines.isNotEmpty()) sink(lines.joinToString(" ") { BaristaSpeaker.resolveText(it, context) })
}
