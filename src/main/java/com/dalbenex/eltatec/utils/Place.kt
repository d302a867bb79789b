/*
 * A track point, with its fade and whether it lies over the text.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.geometry.Offset

data class Place(val point: Offset, val presence: Double, val onText: Boolean)
