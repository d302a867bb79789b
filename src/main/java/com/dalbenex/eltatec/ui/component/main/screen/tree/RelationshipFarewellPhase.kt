package com.dalbenex.eltatec.ui.component.main.screen.tree

/** Steps of a relationship farewell: entering, then the tree is captured, snapped and released. */
enum class RelationshipFarewellPhase { ENTERING, CAPTURING, SNAPPING, RELEASING }
