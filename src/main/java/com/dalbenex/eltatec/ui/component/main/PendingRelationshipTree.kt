/*
 * A pending relationship-tree change for one user code; the species and lean values held before it
 * may be null.
 */
package com.dalbenex.eltatec.ui.component.main

internal data class PendingRelationshipTree(val userCode: String,
                               val hasSpecies: Boolean,
                               val hasLean: Boolean,
                               val previousSpecies: String?,
                               val previousLean: Double?,
                               val fromDevice: Boolean)
