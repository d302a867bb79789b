@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.CascadeEntrance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

// Action pills under the selected square: the owner gets the owner actions,
// anyone else the visitor actions plus the report row.
@Composable
private fun SquareSelectedActions(
    square: Square,
    vm: PlanetViewModel,
    model: MainViewModel
) {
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
                    OtherSquareOwnerPill(square, model) { vm.closeStoryIfAny() }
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

