/*
 * Provides the content for a ColumnScope sheet slot: a coloured Surface that contains the sheet
 * body. Choosing which sheet to show is left to SheetContentLambda, which receives every
 * constructor argument except the colour, unchanged.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet
import kotlinx.coroutines.CoroutineScope

class SheetSurfaceLambda(

    private val color: Color,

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
     * Written as an extension operator, so it can only be invoked with a ColumnScope receiver.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // imePadding comes before the size modifiers, so the keyboard inset is removed first. For
        // example, with 800dp available and a 300dp keyboard, 500dp remain and the surface is 95%
        // of that, 475dp.
        Surface(
            modifier = Modifier.imePadding().fillMaxWidth().fillMaxHeight(0.95f),
            color = color
        ) {
            // A fresh SheetContentLambda is built each time this Surface content recomposes and is
            // invoked immediately.
            SheetContentLambda(
                activity,
                sheetWidth,
                sheetHeight,
                scope,
                sheetState,
                focusManager,
                frontLayerState,
                temporarySheet,
                dismissHasFeedback
            )()
        }
    }

}
