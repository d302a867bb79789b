/*
 * Refreshes the front layer only when frontLayerContentSign is 1.
 */
package com.dalbenex.eltatec.ui.component.main

private fun MainActivity.refreshFrontLayerContent() {
    if (mainViewModel.frontLayerContentSign == 1) {
        mainViewModel.refreshFrontLayer()
    }
}
