@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.common.PlusOneRiseEffect
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle


@Composable
internal fun SquareMoreActionsPill(
    showDeleteItem: Boolean,
    enabled: Boolean,
    onFirstItemClick: () -> Unit,
    onSecondItemClick: () -> Unit,
) {
    var showFirstMenu by remember { mutableStateOf(false) }
    var showSecondMenu by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        CheckinActionPill(stringResource(R.string.action_more), textStyle = FcTextStyle.SMALL) { showFirstMenu = true }
        FcDropdownMenu(expanded = showFirstMenu, onDismissRequest = { showFirstMenu = false }) {
            FcDropdownMenuItem(text = { Text(stringResource(R.string.checkin_more_action_1)) }, onClick = { showFirstMenu = false; onFirstItemClick() })
            if (showDeleteItem) {
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.checkin_more_action_2)) },
                    onClick = { showFirstMenu = false; showSecondMenu = true },
                    enabled = enabled,
                )
            }
        }
        // The second item in the first menu only opens this menu, so onSecondItemClick needs a
        // second, confirming tap.
        FcDropdownMenu(expanded = showSecondMenu, onDismissRequest = { showSecondMenu = false }) {
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.checkin_more_action_3)) },
                onClick = { showSecondMenu = false; onSecondItemClick() },
                enabled = enabled,
            )
        }
    }
}

@Composable
internal fun SquarePlusOnePill(square: Square, viewModel: com.dalbenex.eltatec.ui.component.main.MainViewModel, onMapClick: () -> Unit) {
    val context = LocalContext.current
    // Local +1 state: counts and floating +1 effects are reset when the square changes.
    var selfPlus by remember(square.contentCode) { mutableIntStateOf(square.selfPlus) }
    // Also keyed on plusRemaining, so a new count from the square replaces the local one, while
    // selfPlus, keyed only on contentCode, keeps its local taps.
    var plusRemainingOpt by remember(square.contentCode, square.plusRemaining) { mutableIntStateOf(square.plusRemaining) }
    // Effects and tapSeq survive a contentCode change and clear only when square.id changes.
    val floats = remember(square.id) { mutableStateListOf<Pair<Int, Boolean>>() }
    var tapSeq by remember(square.id) { mutableIntStateOf(0) }
    Box(contentAlignment = Alignment.Center) {
        // onMapClick runs on every tap, even with no +1 left; the view model is called only while
        // plusRemainingOpt is above zero.
        CheckinActionPill(
            text = "+1",
            textStyle = FcTextStyle.LARGE,
            accented = false,
            showRipple = false,
            onClick = {
                onMapClick()
                if (plusRemainingOpt > 0) {
                    plusRemainingOpt -= 1
                    selfPlus += 1
                    tapSeq += 1
                    // tapSeq makes every pair unique, so removing a pair by equality drops only
                    // that effect; isLast marks the tap that used the final +1, e.g. 1 remaining
                    // becomes 0.
                    floats.add(tapSeq to (plusRemainingOpt == 0))
                    viewModel.plusOneSquare(context, square)
                }
            },
        )
        // key(seq) keeps each running effect tied to its own entry when earlier entries finish and
        // are removed.
        floats.forEach { (seq, isLast) ->
            key(seq) { PlusOneRiseEffect(seq, isLast) { floats.remove(seq to isLast) } }
        }
    }
}
