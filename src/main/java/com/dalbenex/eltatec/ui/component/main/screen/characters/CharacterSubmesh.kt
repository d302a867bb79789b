/*
 * Holds a submesh's start, count, optional image and material, all as integers.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

data class CharacterSubmesh(val start: Int, val count: Int, val image: Int?, val material: Int)
