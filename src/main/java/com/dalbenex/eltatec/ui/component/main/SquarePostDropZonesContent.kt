/*
 * Invokes SquarePostDropZones with the stored flag as its enabled argument.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable

internal class SquarePostDropZonesContent(private val visible: Boolean) : Any() {
    @Composable
    operator fun invoke() = SquarePostDropZones(visible)
}
