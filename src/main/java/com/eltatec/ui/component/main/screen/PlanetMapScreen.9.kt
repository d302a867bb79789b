@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import android.content.Context
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.CascadeEntrance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import kotlin.coroutines.cancellation.CancellationException

// Action pills under the selected square: the owner gets the owner actions,
// anyone else the visitor actions plus the report row.
@Composable
internal fun SquareSelectedActions(
    square: Square,
    vm: PlanetViewModel,
    model: MainViewModel
) {
    //Camera fly to extent
    LaunchedEffect(square.geoJson) {
        try {
            with(vm) {
                flyToSquare(square.geoJson)
                isComposePointEnabled = false
                setSquareSelected(square)
                isEngageEnabled = true
            }

            model.fetchDirectoryS3()
        } catch (e: Exception) {
            // Cancellation must propagate so the effect stops when square.geoJson changes or the
            // composable leaves; any other failure is only logged.
            if (e is CancellationException) throw e
            e.printStackTrace()
        }
    }
    val context = LocalContext.current
    val isMine = square.userCode == model.observableUser.userCode
    // Reset whenever another square gets selected.
    val reportSent = remember(square.id) { mutableStateOf(false) }
    // Both branches share this dispatcher so that pill actions can set reportSent for the current
    // square.
    val requestDispatch: (PillAction) -> Unit = { action ->
        onPillAction(action, square, model, reportSent, vm)
    }
    Box(Modifier.fillMaxWidth().padding(FcSpacing.pageMargin), contentAlignment = Alignment.BottomEnd) {
        Column(
            verticalArrangement = Arrangement.spacedBy(FcSpacing.loose),
            horizontalAlignment = Alignment.End
        ) {
            if (isMine) {
                CascadeEntrance(visible = true, index = 0, contentKey = square.id, distance = 0.dp) {
                    // canDelete is an integer flag, and only 1 counts as true.
                    OwnSquareActionPills(square.canDelete == 1, { action ->
                        onContentAction(action, square, model)
                    }, requestDispatch)
                }
            } else {
                CascadeEntrance(visible = true, index = 0, contentKey = square.id, distance = 0.dp) {
                    SquarePlusOnePill(square, model) { vm.closeStoryIfAny() }
                }
            }
            // cascadeBase = 1 puts these entrances after the index-0 pill and before the visitor
            // pills at index 2, so the column animates top to bottom.
            PlanetContentInteractions(square.contentCode, model, vm, cascadeBase = 1)
            if (!isMine) {
                CascadeEntrance(visible = true, index = 2, contentKey = square.id, distance = 0.dp) {
                    // The second argument becomes false once a report is sent for this square, and
                    // stays so until another square is selected.
                    OtherSquareActionPills(square.canDelete == 1, !reportSent.value, { action ->
                        onScreenAction(action, context, model)
                    }, requestDispatch)
                }
            }
        }
    }
}

/** What a pill under the selected square asks for. */
internal enum class PillAction { DETAILS, EDIT, DELETE, MATCH, REPORT }

// The owner's pills: edit, and "more" with the details and (when the square may be deleted) a
// confirmed delete.
@Composable
private fun OwnSquareActionPills(
    canDelete: Boolean,
    onContent: (PillAction) -> Unit,
    onRequest: (PillAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.loose), horizontalAlignment = Alignment.End) {
        CheckinActionPill(stringResource(R.string.common_edit)) { onContent(PillAction.EDIT) }
        SquareMoreActionsPill(canDelete, true, { onContent(PillAction.DETAILS) }, { onRequest(PillAction.DELETE) })
    }
}

// A visitor's pills: match, report until one is sent, and delete where the visitor may.
@Composable
private fun OtherSquareActionPills(
    canDelete: Boolean,
    canReport: Boolean,
    onScreen: (PillAction) -> Unit,
    onRequest: (PillAction) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(FcSpacing.loose), horizontalAlignment = Alignment.End) {
        CheckinActionPill(stringResource(R.string.checkin_match), textStyle = FcTextStyle.SMALL) { onScreen(PillAction.MATCH) }
        CheckinActionPill(stringResource(R.string.report), enabled = canReport) { onRequest(PillAction.REPORT) }
        if (canDelete) {
            CheckinActionPill(stringResource(R.string.delete)) { onRequest(PillAction.DELETE) }
        }
    }
}

private fun onContentAction(action: PillAction, square: Square, model: MainViewModel) {
    when (action) {
        PillAction.EDIT -> model.editSquare(square)
        else -> model.openSquare(square)
    }
}

private fun onScreenAction(action: PillAction, context: Context, model: MainViewModel) {
    if (action == PillAction.MATCH) model.onCreateMatchCandidate(context)
}

private fun onPillAction(
    action: PillAction,
    square: Square,
    model: MainViewModel,
    reportSent: MutableState<Boolean>,
    vm: PlanetViewModel,
) {
    when (action) {
        PillAction.DELETE -> {
            model.deleteSquare(square.id)
            vm.closeSquarePost()
        }
        PillAction.REPORT -> {
            model.reportPost(square.contentCode)
            reportSent.value = true
        }
        else -> onContentAction(action, square, model)
    }
}
