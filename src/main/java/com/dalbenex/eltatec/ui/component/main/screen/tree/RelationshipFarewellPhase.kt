package com.dalbenex.eltatec.ui.component.main.screen.tree

/** The steps of a relationship farewell on the storyline tree, in order. */
enum class RelationshipFarewellPhase { ENTERING, CAPTURING, SNAPPING, RELEASING }
