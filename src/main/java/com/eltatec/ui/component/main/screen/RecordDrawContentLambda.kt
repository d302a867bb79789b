/*
 * Draws a captured ContentDrawScope's content when invoked with a DrawScope; every kind runs the
 * same drawContent call and returns Unit.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope

class RecordDrawContentLambda(
    val contentScope: ContentDrawScope,
    val kind: Int,
) : (Any?) -> Any? {
    override operator fun invoke(v: Any?): Any? {
        // The argument is only type-checked, drawing goes to contentScope, and an argument that is
        // not a DrawScope throws ClassCastException.
        val recordScope = v as DrawScope
        return when (kind) {
            0 -> {
                contentScope.drawContent()
                Unit
            }
            1 -> {
                contentScope.drawContent()
                Unit
            }
            2 -> {
                contentScope.drawContent()
                Unit
            }
            else -> {
                contentScope.drawContent()
                Unit
            }
        }
    }
}
