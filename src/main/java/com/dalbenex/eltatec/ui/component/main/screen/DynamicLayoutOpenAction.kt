/*
 * Binds one layout to an open callback, so invoking it with no arguments opens that layout.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.DynamicLayout

internal class DynamicLayoutOpenAction(
    private val onOpen: (DynamicLayout) -> Unit,
    private val layout: DynamicLayout
) : () -> Unit {

    override fun invoke() {
        onOpen(layout)
    }
}
