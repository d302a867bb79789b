/*
 * Each case returns a Boolean that is true only if the captured generation still equals the view
 * model's current session generation and the case-specific checks pass. Case 0 also needs a
 * Boolean flag state to be true and the observed state to hold the very same Message instance.
 * Cases 1 and 2 need the captured destination to equal the last entry of the destination stack.
 * The observed value must also equal a captured GameDetail, or hold a Square whose dynamicLayout
 * equals a captured DynamicLayout.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination

// Checks that a pending result still belongs to the current session and screen.
class SessionValidityCheck(
    private val generation: Long,
    private val model: MainViewModel,
    private val destination: Any,
    private val payload: Any,
    private val stateRef: State<*>,
    private val caseId: Int,
) : Function0<Any?> {

    /**
     * Always builds case 0, which is the only case that reads payload as a MutableState flag.
     */
    constructor(
        destination: Message,
        generation: Long,
        model: MainViewModel,
        payload: MutableState<*>,
        stateRef: State<*>,
    ) : this(generation, model, destination, payload, stateRef, 0)

    override fun invoke(): Any? =
        when (caseId) {
            0 -> {
                // Here && checks the flag first and then compares the message by identity (===),
                // while cases 1 and 2 use equality (==).
                val scope = destination as Message
                (payload as MutableState<*>).value as Boolean &&
                        stateRef.value === scope &&
                        generation == model.unifiedContentService.sessionGeneration
            }

            1 -> {
                val scope = destination as NavigationDestination
                val launch = payload as GameDetail
                // The generation is compared first, so after a session change the destination
                // stack and state are not read at all.
                generation == model.unifiedContentService.sessionGeneration &&
                        scope == model.destinationStack.last() &&
                        stateRef.value == launch
            }

            else -> {
                val scope = destination as NavigationDestination
                val layout = payload as DynamicLayout
                generation == model.unifiedContentService.sessionGeneration &&
                        scope == model.destinationStack.last() &&
                        (stateRef.value as Square).dynamicLayout == layout
            }
        }
}
