/*
 * Holds two immutable flags, isWithRobot and canSendMessages, and compares by value as a data
 * class.
 */
package com.dalbenex.eltatec.ui.component.chat

data class ChatRobotState(
    val isWithRobot: Boolean,
    val canSendMessages: Boolean
)
