/*
 * Fills inspector metadata for minimumTouchTargetSize with a name and a README property that
 * describes the padding.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.ui.platform.InspectorInfo

/**
 * The suppression silences the warning for inlining a function that takes no lambda parameters.
 */
@Suppress("NOTHING_TO_INLINE")
internal inline fun minimumTouchTargetSizeInspectorInfo(info: InspectorInfo) {
    info.name = "minimumTouchTargetSize"
    info.properties["README"] =
        "Adds outer padding to measure at least 48.dp (by default) in size to disambiguate touch " +
        "interactions if the element would measure smaller."
}
