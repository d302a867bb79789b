/*
 * Immutable x/y float pair; @Immutable lets Compose treat instances as stable.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Immutable

@Immutable
internal data class SummaryRoutePoint(val x: Float, val y: Float)
