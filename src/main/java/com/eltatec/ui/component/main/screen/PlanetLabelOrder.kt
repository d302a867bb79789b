/*
 * Immutable label record holding an id, an optional latitude and a removing flag.
 */
package com.eltatec.ui.component.main.screen

internal data class PlanetLabelOrder(
    val id: String,
    val latitude: Double?,
    val removing: Boolean,
)
