/*
 * Groups media items under an id with a display title.
 */
package com.dalbenex.eltatec.ui.component.common.media

data class MediaPlayerGroup(
    val id: String,
    val title: String,
)
