/*
 * A category pending for one user code, tagged with a generation.
 */
package com.dalbenex.eltatec.ui.component.main

internal data class PendingContactCategory(val userCode: String, val category: String, val generation: Long)
