/*
 * Renders a page's state from a composable function object and can expose a KeptPageScope to
 * descendants through a composition local.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal

private class KeptPageScopeContent(
    private val local: ProvidableCompositionLocal<KeptPageScope?>?,
    private val scope: KeptPageScope,
    private val content: @Composable (Any?) -> Unit,
    private val page: KeptPage<*>,
    private val scopeSuppressed: Boolean,
) : @Composable (Composer, Int) -> Unit {
    @Composable
    override fun invoke(
        composer: Composer,
        unused: Int,
    ) {
        // A null local renders the content with no provider.
        if (local != null) {
            // When scopeSuppressed is true, the local is provided as null, which hides any outer
            // scope from this page's content.
            CompositionLocalProvider(
                local provides if (scopeSuppressed) null else scope,
                content = { content(page.state) },
            )
        } else {
            content(page.state)
        }
    }
}
