/*
 * Single-argument setter chosen by caseId. Case 0 writes an Int into a MutableIntState, case 1
 * sets semantics contentDescription from the captured string, and any other case writes a Float
 * into a MutableFloatState. All cases return Unit.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class SheetValueSetter(
    private val payload: Any,
    private val caseId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? =
        when (caseId) {
            0 -> {
                (payload as MutableIntState).intValue = p1 as Int
                Unit
            }

            1 -> {
                (p1 as SemanticsPropertyReceiver).contentDescription = payload as String
                Unit
            }

            else -> {
                (payload as MutableFloatState).floatValue = p1 as Float
                Unit
            }
        }
}
