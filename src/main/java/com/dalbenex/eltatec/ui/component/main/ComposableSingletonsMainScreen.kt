/*
 * Holds three shared composable lambdas that draw nothing. The second one ignores the page padding
 * it is given.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainScreen {
    val lambda1: @Composable () -> Unit = {
    }
    val lambda2: @Composable (PaddingValues) -> Unit = { pageInnerPadding: PaddingValues ->
    }
    val lambda3: @Composable () -> Unit = {
    }
}
