/*
 * Pairs a string resource label with a number of freeze time units.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.annotation.StringRes

internal data class SquarePostDropOption(
    @StringRes val labelRes: Int,
    val freezeTimeUnits: Int
)
