/*
 * Holds image width and height with its raw RGBA byte array.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterImage(val width: Int, val height: Int, val rgba: ByteArray)
