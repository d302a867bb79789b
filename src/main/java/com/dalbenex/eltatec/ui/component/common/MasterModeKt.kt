@file:JvmName("MasterModeKt")

package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable

/** Shows [content] only while master mode is off. */
@Composable
fun Prompt(content: @Composable () -> Unit) {
    // isOn is snapshot state, so content is shown or hidden when it changes.
    if (!MasterMode.isOn) content()
}
