/*
 * Kinds 0, 1 and 3 set the content description and return Unit. Kind 2 tests whether a waiting
 * autoplay entry has the message code `value`. Any other kind tests a message against a user code.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.dalbenex.eltatec.data.model.Message

class ChatSemanticsMatcher(
    @JvmField val value: String,
    @JvmField val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0, 1, 3 -> (p1 as SemanticsPropertyReceiver).contentDescription = value
            2 -> return (p1 as ChatVoiceAutoplay.Waiting).messageCode == value
            else -> return if ((p1 as Message).isTemp) {
                p1.message?.userCode == value
            } else {
                false
            }
        }
        return Unit
    }
}
