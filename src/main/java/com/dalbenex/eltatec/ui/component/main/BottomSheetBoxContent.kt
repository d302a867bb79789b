/*
 * Lays out the main screen's front layer beneath an inner modal bottom sheet, sized by the
 * constraints of an enclosing BoxWithConstraints. Each composition works out whether the outer
 * sheet counts as open, and keyed effects pass that flag, a second open flag and the inner modal
 * state to helper objects. SheetSurfaceLambda draws the inner sheet while MainFrontLayer draws
 * what lies under it, and the two share the temporarySheet selection.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.ModalBottomSheetLayout
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.SheetState
import androidx.compose.material3.SheetValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.SquircleShape
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape

import kotlinx.coroutines.CoroutineScope

/**
 * The caller builds a fresh instance on every composition, so all per-screen state lives in the
 * remembered values inside invoke.
 */
internal class BottomSheetBoxContent(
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
    /**
     * Must run inside a BoxWithConstraints: the front layer gets the box's maxHeight and the sheet
     * surface its maxWidth.
     */
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val maxHeight = boxScope.maxHeight
        val maxWidth = boxScope.maxWidth
        // Remembered once but overwritten on every composition below, so it always mirrors the
        // current sheet values.
        val sheetOpen = remember { mutableStateOf(false) }
        // The sheet only counts as closed while it rests partially expanded and no full expansion is forced
        if (fullExpand || sheetState.currentValue != SheetValue.PartiallyExpanded) {
            sheetOpen.value = true
        } else {
            sheetOpen.value = false
            // Focus is cleared only when the outer sheet has settled closed and the caller's modal
            // sheet is hidden as well, so a field in a visible modal keeps its focus.
            if (!modalSheetState.isVisible) {
                focusManager.clearFocus()
            }
        }
        // Keyed on the Boolean value rather than the state object, so SheetOpenStateUpdater is
        // cancelled and rerun each time the sheet flips between open and closed.
        LaunchedEffect(
            sheetOpen.value,
        ) { SheetOpenStateUpdater(activity, sheetOpen).update() }
        // Shared by the sheet surface and the front layer so both agree on which temporary sheet
        // is shown; TextEditor is only the starting choice.
        val temporarySheet = remember { mutableStateOf<TemporarySheet>(TemporarySheet.TextEditor) }
        // Starts hidden, and skipHalfExpanded lets it move only between hidden and fully expanded.
        val innerModalSheetState =
            rememberModalBottomSheetState(
                ModalBottomSheetValue.Hidden,
                skipHalfExpanded = true,
            )
        // Open flag for the inner sheet, handed to MainFrontLayer; every change restarts
        // FrontLayerSoundPlayer.
        val sheetOpen1 = remember { mutableStateOf(false) }
        LaunchedEffect(
            sheetOpen1.value,
        ) {
            FrontLayerSoundPlayer(
                sheetActivity,
                innerModalSheetState,
                sheetOpen1,
            ).play()
        }
        val modalSheetFlag = remember { mutableStateOf(false) }
        // Keyed on the inner sheet state object, which is remembered, so the dismiss observer
        // starts once and runs until this content leaves composition.
        LaunchedEffect(
            innerModalSheetState,
        ) { FrontLayerDismissObserver(innerModalSheetState, context, modalSheetFlag).observe() }
        val sheetQuery = remember { mutableStateOf("") }
        // Passed below as the sheet elevation, so the inner sheet draws with none.
        val sheetPeekHeightMax = Dp(0f)
        val sheetMaxWidth = Modifier.animateContentSize(FcMotion.springSpecWithDefaults())
        val radii = FcRadii
        // Built from the sheet radius for two corners and zero for the other two.
        val sheetShape: SquircleShape =
            createSquircleShape(radii.sheet, radii.sheet, Dp(0f), Dp(0f))
        val headerContent =
            SheetSurfaceLambda(
                surfaceColor,
                activity,
                maxWidth,
                contentPadding,
                scope,
                innerModalSheetState,
                focusManager,
                modalSheetState,
                temporarySheet,
                modalSheetFlag,
            )
        val content =
            MainFrontLayer(
                headerPadding,
                selectedIndex,
                activity,
                layout,
                maxHeight,
                contentPadding,
                channels,
                stateHolder,
                sheetQuery,
                sheetOpen1,
                temporarySheet,
                sheetOpen,
                fullExpand,
                showHeader,
                sheetState,
                currentUser,
                listState,
                context,
                sheetActivity,
                focusManager,
                scope,
                sheetOpenState,
            )
        ModalBottomSheetLayout(
            sheetContent = { with(headerContent) { invoke() } },
            modifier = sheetMaxWidth,
            sheetState = innerModalSheetState,
            sheetShape = sheetShape,
            sheetElevation = sheetPeekHeightMax,
            content = { content() },
        )
    }
}
