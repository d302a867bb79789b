package com.dalbenex.eltatec.ui.component.main.bottomsheet

/**
 * Maps a list position to the content type of its value.
 */
class ItemContentTypeAt(private val contentType: (Int) -> Any?, private val items: List<Int>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
