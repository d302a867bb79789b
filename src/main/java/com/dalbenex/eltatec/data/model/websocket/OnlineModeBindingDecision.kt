/*
 * Lists the two binding decisions, each paired with its lowercase wire string.
 */
package com.dalbenex.eltatec.data.model.websocket

enum class OnlineModeBindingDecision(val wireValue: String) {
    ACCEPT("accept"),
    IGNORE("ignore"),
}
