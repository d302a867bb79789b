/*
 * Shows one of two status texts with a busy indicator inside an animated visibility scope; the
 * instance holds its inputs and is invoked as an extension on that scope.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

internal class AnimatedStatusContent(
    private val useFirst: Boolean,
    private val firstText: String,
    private val secondText: String,
    private val model: MainViewModel,
    private val label: String
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Busy is always shown with the first text; with the second text it is shown only once the
        // composer has received a snapshot and its square status is anything other than ready.
        return showBusyStatus(
            text = if (useFirst) firstText else secondText,
            busy = useFirst || (model.composerHasReceivedSnapshot && model.squareComposerStatusTextRes != R.string.pm_square_composer_ready),
            modifier = Modifier.fillMaxWidth().padding(FcSpacing.loose),
            contentDescription = label
        )
    }
}
