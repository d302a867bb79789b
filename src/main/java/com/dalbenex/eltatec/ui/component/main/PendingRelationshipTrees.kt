/*
 * One shared mutable map of pending relationship trees, keyed by string.
 */
package com.dalbenex.eltatec.ui.component.main

internal object PendingRelationshipTrees {
    val trees = mutableMapOf<String, PendingRelationshipTree>()
}
