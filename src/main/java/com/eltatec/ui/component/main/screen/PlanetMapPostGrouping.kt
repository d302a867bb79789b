/*
 * Drops items with a blank key or a failing predicate, then keeps the first item for each key.
 */
package com.eltatec.ui.component.main.screen

internal fun <T> filterAndDistinctBy(items: List<T>, keyOf: (T) -> String, predicate: (T) -> Boolean): List<T> =
    items.filter { keyOf(it).isNotBlank() && predicate(it) }.distinctBy(keyOf)
