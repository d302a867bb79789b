/*
 * Composable block on MainActivity that calls UnsupportedAppVersionScreen and then
 * SecurityDialogs, in that order.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.login.UnsupportedAppVersionScreen

private val mainActivitySetAppContent2: @Composable MainActivity.() -> Unit = {
    // 버전 불일치 화면
    UnsupportedAppVersionScreen()

    SecurityDialogs()
}
