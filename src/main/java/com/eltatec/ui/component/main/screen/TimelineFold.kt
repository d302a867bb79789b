/*
 * Holds a fold's id, its hidden count and whether it is expanded.
 */
package com.eltatec.ui.component.main.screen

data class TimelineFold(
    val id: String,
    val hiddenCount: Int,
    val expanded: Boolean,
)
