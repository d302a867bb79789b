/*
 * Adapts a target object to a four-string callback. With mode 0 the target is run as a no-argument
 * function and the strings are dropped. With any other mode the target must be a MainViewModel,
 * and the four strings are passed to openUserChannel in order.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.ui.component.main.MainViewModel

/**
 * 四参数回调：模式 0 忽略参数直接调用目标函数，否则把用户与频道信息交给 MainViewModel。
 */
class ChannelCallbackAdapter(
    private val target: Any,
    private val mode: Int
) : (String, String, String, String) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(
        userCode: String,
        avatarImageUrl: String,
        channelCode: String,
        channelName: String
    ) {
        when (mode) {
            // The casts are unchecked, so a target that does not match the mode throws
            // ClassCastException when the callback is invoked.
            0 -> Unit.also { (target as () -> Unit)() }
            else -> (target as MainViewModel).openUserChannel(
                userCode,
                avatarImageUrl,
                channelCode,
                channelName
            )
        }
    }
}
