/*
 * Pure predicates that decide whether the save-for-later option may be offered.
 */
package com.dalbenex.eltatec.ui.component.main

internal fun canSaveForLaterInCenterSquare(isVirtualTop: Boolean): Boolean = !isVirtualTop

/**
 * A null or any other state string gives false.
 */
internal fun canShowSquarePostRequestSaveForLater(
    postState: String?,
    saveForLaterConsumed: Boolean,
    canSave: Boolean,
): Boolean = canSave && !saveForLaterConsumed && postState == "not_started"
