/*
 * A word is either plain text or text paired with an index.
 */
package com.eltatec.ui.component.main.screen

sealed interface PublicationWord {
    data class Plain(val text: String) : PublicationWord
    data class Value(val index: Int, val text: String) : PublicationWord
}
