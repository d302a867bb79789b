/*
 * Holds one relationship farewell: its id, user code and current phase.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase

data class RelationshipFarewell(
    val id: Long,
    val userCode: String,
    val phase: RelationshipFarewellPhase,
)
