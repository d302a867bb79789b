/*
 * A deferred callback that checks a generation stamp when invoked. Kind 0 forwards a ChatRtcEvent
 * to its runtime only if that generation is still current, and otherwise drops it, returning Unit
 * either way. Every other kind returns whether the model's observed user still matches the
 * captured User or user code and whether the content service's session generation equals the
 * stamp.
 */
package com.dalbenex.eltatec.ui.component.chat

import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import java.io.Serializable

class ChatDeferredAction private constructor(
    private val target: Any,
    private val argument: Any,
    private val generation: Long,
    private val kind: Int,
) : () -> Any? {
    constructor(
        runtime: ChatRtcRuntime,
        generation: Long,
        event: ChatRtcEvent,
    ) : this(runtime, event, generation, kind = 0)

    /**
     * Kind 1 expects a User argument and any other kind a String; a mismatched argument fails its
     * cast inside invoke.
     */
    constructor(model: MainViewModel, argument: Serializable, generation: Long, kind: Int) :
        this(model as Any, argument as Any, generation, kind)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val runtime = target as ChatRtcRuntime
            val event = argument as ChatRtcEvent
            if (runtime.sessionGeneration.isCurrentGeneration(generation)) runtime.onEvent(event)
            Unit
        }
        1 -> {
            val model = target as MainViewModel
            val user = argument as User
            val current = model.observableUser
            current.userCode == user.userCode &&
                model.unifiedContentService.sessionGeneration == generation
        }
        else -> {
            val model = target as MainViewModel
            val userCode = argument as String
            val current = model.observableUser
            current.userCode == userCode &&
                model.unifiedContentService.sessionGeneration == generation
        }
    }
}
