@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail
import com.dalbenex.eltatec.ui.component.common.CascadeEntrance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle


@Composable
fun CheckinSelectedActions(
    checkin: CheckinDetail,
    viewModel: PlanetViewModel,
    mainViewModel: MainViewModel
) {
    val context = LocalContext.current
    // Read through collectAsState so that a change of user recomposes this screen and recomputes
    // isMine.
    val currentUserCode = mainViewModel.userState.collectAsState().value.userCode
    // A checkin with an empty userCode is never treated as the current user's, even when
    // currentUserCode is also empty.
    val isMine = checkin.userCode.isNotEmpty() && checkin.userCode == currentUserCode
    // Every pill that receives this stays disabled while any planet action is pending, so a second
    // tap cannot start another delete or exit.
    val pendingAction = viewModel.pendingPlanetAction
    val modifier = Modifier.fillMaxWidth().padding(FcSpacing.pageMargin)

    Box(
        modifier = modifier,
        contentAlignment = Alignment.BottomEnd
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.End
        ) {
            if (isMine) {
                // Counts only the pills actually shown, so cascade indices stay consecutive. With
                // both optional pills hidden, the interaction menu starts at 1; with both shown,
                // it starts at 3.
                var actionIndex = 0
                CascadeEntrance(visible = true, index = actionIndex, contentKey = checkin.checkinCode, distance = 0.dp) {
                    val label = stringResource(R.string.checkin_delete)
                    CheckinActionPill(
                        text = label,
                        enabled = pendingAction == null,
                        onClick = { viewModel.deleteCheckin(checkin) }
                    )
                }
                actionIndex++
                if (checkin.canDelete == 1) {
                    CascadeEntrance(visible = true, index = actionIndex, contentKey = checkin.checkinCode, distance = 0.dp) {
                        val label = stringResource(R.string.checkin_exit)
                        CheckinActionPill(
                            text = label,
                            enabled = pendingAction == null,
                            onClick = { viewModel.exitCheckin(checkin) }
                        )
                    }
                    actionIndex++
                }
                if (viewModel.canShowMoreActions(checkin, currentUserCode)) {
                    CascadeEntrance(visible = true, index = actionIndex, contentKey = checkin.checkinCode, distance = 0.dp) {
                        val label = stringResource(R.string.checkin_more)
                        CheckinActionPill(
                            text = label,
                            enabled = pendingAction == null,
                            onClick = {
                                viewModel.requestShowInitialCheckinSelection()
                                mainViewModel.navigateTo(MainScreen.Square)
                            }
                        )
                    }
                    actionIndex++
                }
                // The interaction menu continues the entrance cascade after the pills above.
                PlanetContentInteractions(checkin.checkinCode, mainViewModel, viewModel, actionIndex)
            } else {
                CascadeEntrance(visible = true, index = 0, contentKey = checkin.checkinCode, distance = 0.dp) {
                    CheckinPlusOnePill(checkin, viewModel) { CloseSoundAction(context, viewModel, 0).invoke() }
                }
                // The plus-one pill always takes index 0, so the interaction menu starts at 1 and
                // the match and exit pills follow at 2 and 3.
                PlanetContentInteractions(checkin.checkinCode, mainViewModel, viewModel, 1)
                CascadeEntrance(visible = true, index = 2, contentKey = checkin.checkinCode, distance = 0.dp) {
                    val label = stringResource(R.string.checkin_match)
                    CheckinActionPill(
                        text = label,
                        textStyle = FcTextStyle.SMALL,
                        onClick = { mainViewModel.onCreateMatchCandidate(context) }
                    )
                }
                if (checkin.canDelete == 1) {
                    CascadeEntrance(visible = true, index = 3, contentKey = checkin.checkinCode, distance = 0.dp) {
                        val label = stringResource(R.string.checkin_exit)
                        CheckinActionPill(
                            text = label,
                            enabled = pendingAction == null,
                            onClick = { viewModel.exitCheckin(checkin) }
                        )
                    }
                }
            }
        }
    }
}
