/*
 * Gives the bottom-sheet box layout a full-width box whose height is the peek height, and measures
 * it with BoxWithConstraints so that BottomSheetBoxContent reads that height and the available
 * width as its maxHeight and maxWidth. Every parameter except sheetPeekHeight is forwarded
 * unchanged.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.SheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User

import kotlinx.coroutines.CoroutineScope

/**
 * Takes the same inputs as BottomSheetBoxContent, plus only sheetPeekHeight.
 */
internal class BottomSheetConstrainedContent(
    val sheetPeekHeight: Dp,
    val fullExpand: Boolean,
    val sheetState: SheetState,
    val modalSheetState: ModalBottomSheetState,
    val focusManager: FocusManager,
    val activity: MainActivity,
    val sheetActivity: MainActivity,
    val context: Context,
    val surfaceColor: Color,
    val contentPadding: Dp,
    val scope: CoroutineScope,
    val headerPadding: Float,
    val selectedIndex: Int,
    val layout: DynamicLayout,
    val channels: List<Channel>,
    val stateHolder: SaveableStateHolder,
    val showHeader: Boolean,
    val currentUser: User,
    val listState: LazyListState,
    val sheetOpenState: MutableState<Boolean>,
    ) {
    @Composable
    operator fun invoke() {
        // BoxWithConstraints reports this fixed height as maxHeight, which becomes the height the
        // front layer is given.
        val boxModifier = Modifier.fillMaxWidth().height(sheetPeekHeight)
        // Rebuilt on every recomposition; it keeps its state in remembered values, so nothing is
        // lost by this.
        val boxContent =
            BottomSheetBoxContent(
                fullExpand,
                sheetState,
                modalSheetState,
                focusManager,
                activity,
                sheetActivity,
                context,
                surfaceColor,
                contentPadding,
                scope,
                headerPadding,
                selectedIndex,
                layout,
                channels,
                stateHolder,
                showHeader,
                currentUser,
                listState,
                sheetOpenState,
            )
        BoxWithConstraints(
            boxModifier,
        ) {
            // Passes this box's scope so the content reads the constraints measured for this box.
            boxContent(this)
        }
    }
}
