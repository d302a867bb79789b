/*
 * Privacy levels run from the finest to the coarsest H3 grid resolution, each with an approximate
 * cell edge length in metres.
 */
package com.dalbenex.eltatec.utils

internal enum class PlanetPrivacyLevel(
    val h3Resolution: Int,
    val approximateEdgeMeters: Double,
) {
    ULTRA_PRECISE(14, 1.5),
    VERY_PRECISE(12, 11.0),
    PRECISE(10, 76.0),
    ACCURATE(8, 531.0),
    NEARBY(6, 3_700.0),
    APPROXIMATE(4, 26_000.0),
    GENERAL(2, 183_000.0),
    PLANETARY(0, 1_281_000.0);

    /**
     * Counts down with ordinal: ULTRA_PRECISE gives 8 and PLANETARY gives 1.
     */
    val precisionIndex: Int get() = entries.size - ordinal

    companion object
}
