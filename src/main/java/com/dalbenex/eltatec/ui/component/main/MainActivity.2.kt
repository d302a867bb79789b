package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.dalbenex.eltatec.ui.component.main.layout.MainTabRow

/**
 * Preview tooling entry point only; renders the tab row without a background.
 */
@Preview(showBackground = false)
@Composable
private fun PreviewHomeTabBar() {
    MainTabRow()
}
