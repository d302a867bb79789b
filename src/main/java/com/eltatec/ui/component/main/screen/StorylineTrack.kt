/*
 * Scroll position, scrollable distance and container height estimated for a list.
 */
package com.eltatec.ui.component.main.screen

internal data class StorylineTrack(
    val offset: Float,
    val travel: Float,
    val container: Float,
)
