/*
 * Builds the channel area of the main screen as a composable object: an info text button and a
 * channel menu popup stacked in a top-start box. Both receive the two MutableState flags passed
 * in. The popup also reads the model's composer lock, so it shows only while expanded is true,
 * blocked is false and the lock is off.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.eltatec.ui.component.main.screen.OptionSelectAction
import com.eltatec.ui.component.main.screen.ResetStateAction
import com.eltatec.ui.component.main.screen.SquareChannelCodeLambda
import com.eltatec.ui.component.main.screen.BooleanStateSetter

internal class ChannelMenuContent(
    private val model: MainViewModel,
    private val channels: List<Channel>,
    private val onChannelIndex: (Int) -> Unit,
    private val channelMenuBlocked: MutableState<Boolean>,
    private val channelMenuExpanded: MutableState<Boolean>,
    private val onChannelCode: (String) -> Unit,
) : @Composable () -> Unit {
    /**
     * The suppression covers the cast of the dismiss action to () -> Unit below.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    override operator fun invoke() {
        Box(modifier = Modifier, contentAlignment = Alignment.TopStart) {
            showPlainAction(
                label = stringResource(id = R.string.info),
                onClick = remember { ResetStateAction<Unit>(channelMenuBlocked, channelMenuExpanded, 13) },
            )
            // The square-detail action is built without remember, so each recomposition passes a
            // new instance; the selection action is rebuilt only when onChannelIndex changes.
            ChannelMenuPopup(
                expanded = channelMenuExpanded.value &&
                    !channelMenuBlocked.value &&
                    !model.composerChannelSelectionLocked,
                channels = channels,
                onDismissRequest = remember {
                    BooleanStateSetter(
                        channelMenuExpanded,
                        17,
                    ) as () -> Unit
                },
                onOpenSquareDetail = SquareChannelCodeLambda(onChannelCode, model, 1),
                onSelected = remember(onChannelIndex) { OptionSelectAction(onChannelIndex, 3) },
            )
        }
    }
}
