/*
 * Declares a singleton object that has no members or state.
 */
package com.dalbenex.eltatec.ui.component.main.screen.tree

object RelationshipMaturity
