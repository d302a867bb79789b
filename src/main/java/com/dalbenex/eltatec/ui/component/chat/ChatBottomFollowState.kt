/*
 * Plain mutable holder of two flags: followsBottom starts true and userScrolling starts false.
 */
package com.dalbenex.eltatec.ui.component.chat

class ChatBottomFollowState {
    var followsBottom = true
    var userScrolling = false
}
