/*
 * Data holder for a phase string, an optional user and an optional integer error.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.User

data class CardImportSnapshot(
    val phase: String = "idle",
    val person: User? = null,
    val error: Int? = null,
)
