/*
 * Draws a bottom sheet's content inside a ColumnScope: a Surface in the theme background colour
 * that hosts PublicInformationUpdateScreen. That screen receives the ModalBottomSheetState given
 * at construction. invoke is a composable extension operator, so it must be called from within a
 * Column's content.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.eltatec.ui.component.main.screen.PublicInformationUpdateScreen
import com.dalbenex.eltatec.ui.component.theme.fcBackgroudColor

internal class MainAppSheetContent15(
    private val sheetState: ModalBottomSheetState
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // imePadding comes before the size modifiers, so the height is taken from the space left
        // above the keyboard; fillMaxHeight(0.93f) leaves about 7% of that height uncovered.
        Surface(
            modifier = Modifier
                .imePadding()
                .fillMaxWidth()
                .fillMaxHeight(0.93f),
            color = fcBackgroudColor
        ) {
            // The empty Box is drawn first and fills the surface with the background colour, and
            // the screen is then laid on top of it.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(fcBackgroudColor)
            )
            PublicInformationUpdateScreen(sheetState)
        }
    }
}
