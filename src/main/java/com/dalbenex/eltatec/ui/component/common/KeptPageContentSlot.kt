/*
 * Wraps a content lambda as a composable function object that renders the page's state value
 * rather than the page itself.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

private class KeptPageContentSlot(
    private val content: @Composable (Any?) -> Unit,
    private val page: KeptPage<*>,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        unused: Int,
    ) = content(page.state)
}
