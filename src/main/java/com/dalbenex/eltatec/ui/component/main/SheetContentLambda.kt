/*
 * Picks and renders the bottom-sheet body for the current TemporarySheet value, giving each sheet
 * the shared scope, sheet state and dismiss handlers. Because temporarySheet is a MutableState
 * read during composition, changing it recomposes this content with a different sheet. Dismiss
 * handlers are created anew on each composition, and each sheet gets a different integer argument.
 * After the sheet is drawn, focus is cleared while both the main sheet and the front layer are
 * hidden.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.material.ModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ChannelSelectionSheet
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ChatContentViewSheet
import com.dalbenex.eltatec.ui.component.main.bottomsheet.ReportSheet
import com.dalbenex.eltatec.ui.component.main.bottomsheet.TextCreationSheet
import com.dalbenex.eltatec.ui.component.main.bottomsheet.VoiceTranscriptionSheet
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.utils.findFirstColor
import kotlinx.coroutines.CoroutineScope

class SheetContentLambda(

    private val activity: MainActivity,

    private val sheetWidth: Dp,

    private val sheetHeight: Dp,

    private val scope: CoroutineScope,

    private val sheetState: ModalBottomSheetState,

    private val focusManager: FocusManager,

    private val frontLayerState: ModalBottomSheetState,

    private val temporarySheet: MutableState<TemporarySheet>,

    private val dismissHasFeedback: MutableState<Boolean>

) {

    /**
     * Declared as an operator, so callers write SheetContentLambda(...)() to compose it in place.
     */
    @Composable
    operator fun invoke() {
        // Exactly one branch renders, depending on the selected sheet.
        when (temporarySheet.value) {

            TemporarySheet.ChatImageView -> ChatContentViewSheet(
                activity.chatViewModel.imageMessageDetail, sheetWidth, sheetHeight
            )

            TemporarySheet.ChannelSelector -> ChannelSelectionSheet(
                onDismiss = SheetActionLauncher(scope, sheetState, 0)
            )

            // The editor gets sheetState.isVisible as read during composition, so a change in
            // visibility recomposes it with the new value.
            TemporarySheet.TextEditor -> TextCreationSheet(
                scope,
                focusManager,
                sheetHeight,
                sheetState.isVisible,
                SheetCommandAction(scope, 0, dismissHasFeedback, sheetState)
            )

            TemporarySheet.ChatReport -> ReportSheet(
                scope, sheetHeight, sheetState.isVisible, SheetActionLauncher(scope, sheetState, 1)
            )

            TemporarySheet.VoiceRecorder -> {
                // The flow is collected only while this branch is in composition, and collection
                // stops when another sheet is selected.
                val dynamicLayout = activity.mainViewModel.dynamicLayout.collectAsState()
                // The accent colour is recomputed only when the layout value changes. If
                // findFirstColor returns null, the theme's content text colour is used.
                VoiceTranscriptionSheet(
                    height = sheetHeight,
                    editable = sheetState.isVisible,
                    onDismiss = SheetActionLauncher(scope, sheetState, 2),
                    accent = remember(dynamicLayout.value) { findFirstColor(dynamicLayout.value) }
                        ?: FcColors.contentText,
                    onTranscribe = VoiceSubmitLambda(activity)
                )
            }

        }

        // Clear focus when neither sheet is visible
        if (!sheetState.isVisible && !frontLayerState.isVisible) {
            // This runs on every composition while both sheets are hidden, not only when they
            // become hidden.
            focusManager.clearFocus()
        }
    }
}
