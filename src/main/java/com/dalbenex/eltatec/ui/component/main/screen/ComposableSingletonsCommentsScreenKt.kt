/*
 * Holds one composable lambda that emits a spacer as tall as mainRibbonContentInset, the same
 * spacer as the channel square's first lambda.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset

internal object ComposableSingletonsCommentsScreenKt {
    val `lambda-1`: @Composable () -> Unit = {
        Spacer(Modifier.height(mainRibbonContentInset()))
    }
}
