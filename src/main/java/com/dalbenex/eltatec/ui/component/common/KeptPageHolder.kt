package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** The retained page list plus a snapshot-backed [version] counter. */
internal class KeptPageHolder<S> {
    val pages: MutableList<KeptPage<S>> = ArrayList()
    /**
     * pages is a plain ArrayList whose edits go unobserved; version is what readers observe.
     */
    var version by mutableIntStateOf(0)
}
