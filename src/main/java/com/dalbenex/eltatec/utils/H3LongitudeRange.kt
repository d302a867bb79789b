/*
 * Holds a minimum and maximum longitude, both defaulting to 0.0.
 */
package com.dalbenex.eltatec.utils

data class H3LongitudeRange(val minimum: Double = 0.0, val maximum: Double = 0.0)
