package com.dalbenex.eltatec.ui.component.theme

/** Holds the last tracked set of items for batched interface sounds. */
class InterfaceSoundBatchTracker<T> {
    /**
     * Null means nothing has been tracked yet, which is distinct from an empty set.
     */
    var items: Set<T>? = null
}
