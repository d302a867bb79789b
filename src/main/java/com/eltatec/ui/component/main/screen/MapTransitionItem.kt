/*
 * Pairs an element with its string key and a flag marking it as leaving.
 */
package com.eltatec.ui.component.main.screen

data class MapTransitionItem<T>(
    val element: T,
    val key: String,
    val isRemoving: Boolean,
)
