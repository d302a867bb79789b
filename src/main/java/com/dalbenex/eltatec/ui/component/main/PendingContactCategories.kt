/*
 * One shared mutable map of pending contact categories, keyed by string.
 */
package com.dalbenex.eltatec.ui.component.main

internal object PendingContactCategories {
    val categories = mutableMapOf<String, PendingContactCategory>()
}
