/*
 * Adapts a MainViewModel into a no-argument function, so it can be passed wherever a () -> Unit
 * callback is expected.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.continueRelationshipFarewell

/** RelationshipOverview 에서 작별 진행을 이어가는 `() -> Unit` 어댑터. */
internal class RelationshipOverviewContinue(private val model: MainViewModel) : () -> Unit {
    override fun invoke() = model.continueRelationshipFarewell()
}
