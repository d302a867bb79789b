/*
 * Wraps a page-taking content lambda as a composable function object that renders that page.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class BlurReplaceContentSlot(
    private val content: @Composable (KeptPage<*>) -> Unit,
    private val state: KeptPage<*>,
    private val changedBits: Int,
) : @Composable (Composer, Int) -> Unit {
    /**
     * The composer and int arguments are ignored, and content receives the page object itself.
     */
    @Composable
    override fun invoke(
        composer: Composer,
        unused: Int,
    ) = content(state)
}
