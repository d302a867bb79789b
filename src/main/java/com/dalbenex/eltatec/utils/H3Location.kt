/*
 * Converts coordinates to H3 cell addresses and reads cell centers, boundaries, resolutions and
 * parent links through one lazily built H3Core. Inputs pass through normalizeCell, which trims,
 * lowercases and validates them. Library calls sit in runCatching, so bad input yields null or
 * false rather than an exception.
 */
package com.dalbenex.eltatec.utils

import com.uber.h3core.H3Core
import kotlin.LazyThreadSafetyMode

object H3Location {
    /**
     * Built once, on first use, under a lock.
     */
    private val coreLazy = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { H3Core.newInstance() }
    private val core: H3Core by coreLazy

    /**
     * NaN, infinite or out-of-range input gives null; the bounds are inclusive, and the result is
     * lowercased to match normalizeCell.
     */
    fun toCellAddress(lat: Double, lng: Double, res: Int): String? {
        if (lat.isInfinite() || lat.isNaN()) return null
        if (lng.isInfinite() || lng.isNaN()) return null
        if (lat !in -90.0..90.0) return null
        if (lng !in -180.0..180.0) return null
        if (res !in 0..15) return null
        return runCatching { core.latLngToCellAddress(lat, lng, res).lowercase() }.getOrNull()
    }

    fun toGeoPoint(cellAddress: String?): H3GeoPoint? {
        val normalized = normalizeCell(cellAddress) ?: return null
        return runCatching {
            val coordinate = core.cellToLatLng(normalized)
            H3GeoPoint(latitude = coordinate.lat, longitude = coordinate.lng)
        }.getOrNull()
    }

    /**
     * The ring is closed by repeating the first vertex, so a hexagon yields seven points; an empty
     * boundary gives null.
     */
    fun toBoundary(cellAddress: String?): List<H3GeoPoint>? {
        val normalized = normalizeCell(cellAddress) ?: return null
        return runCatching {
            core.cellToBoundary(normalized).map { H3GeoPoint(latitude = it.lat, longitude = it.lng) }
                .takeIf { it.isNotEmpty() }
                // Close the ring by repeating the first vertex at the end
                ?.let { it + it.first() }
        }.getOrNull()
    }

    /**
     * Lifts the child to the parent's resolution by rewriting its index bits, then compares hex
     * strings; when the resolutions are equal, the two cells are compared directly.
     */
    fun isParentOf(parentCellAddress: String?, childCellAddress: String?): Boolean {
        val parent = normalizeCell(parentCellAddress) ?: return false
        val child = normalizeCell(childCellAddress) ?: return false
        val parentRes = getResolution(parent) ?: return false
        val childRes = getResolution(child) ?: return false
        if (parentRes > childRes) return false
        return runCatching {
            var cell = child.toULong(16)
            val cellRes = ((cell and 0x00f0000000000000uL) shr 52).toInt()
            if (parentRes < 0 || parentRes > cellRes) {
                throw IllegalArgumentException(
                    String.format("res (%d) must be between 0 and %d, inclusive", parentRes, cellRes),
                )
            }
            if (parentRes != cellRes) {
                // Set the parent resolution and mark every digit below it as unused (all bits set)
                var unusedDigits = 0x1FFFFFFFFFFFuL
                // Each digit is 3 bits, and one shift per parent level keeps the child's digits 1
                // to parentRes; for example, parentRes 2 sets digits 3 to 15 to 7.
                repeat(parentRes) { unusedDigits = unusedDigits shr 3 }
                cell = (cell and 0x00f0000000000000uL.inv()) or (parentRes.toULong() shl 52) or unusedDigits
            }
            cell.toString(16) == parent
        }.getOrDefault(false)
    }

    /**
     * The primary is used only when it is a valid resolution-15 cell; otherwise the fallback is
     * tried, at any resolution.
     */
    fun resolveGeoPoint(primaryCellAddress: String?, fallbackCellAddress: String?): H3GeoPoint? =
        toGeoPoint(asResolution15Cell(primaryCellAddress)) ?: toGeoPoint(fallbackCellAddress)

    fun normalizeCell(value: String?): String? {
        val cell = value?.trim()?.lowercase()?.takeIf { it.isNotEmpty() } ?: return null
        return runCatching { if (core.isValidCell(cell)) cell else null }.getOrNull()
    }

    fun asResolution15Cell(value: String?): String? {
        val cell = normalizeCell(value) ?: return null
        return cell.takeIf { getResolution(it) == 15 }
    }

    /**
     * Reads bits 52 to 55, which are the second hex digit of a 15-digit address, so an address
     * starting 8a gives 10.
     */
    fun getResolution(value: String?): Int? {
        val cell = normalizeCell(value) ?: return null
        return runCatching { ((cell.toULong(16) and 0x00f0000000000000uL) shr 52).toInt() }.getOrNull()
    }
}
