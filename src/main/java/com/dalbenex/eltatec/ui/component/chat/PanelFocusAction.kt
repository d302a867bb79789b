/*
 * Wraps an untyped target in a no-argument callback; the cast to the type that kind expects
 * happens only when it is invoked.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.ui.focus.FocusManager

/**
 * [kind] 为 0 时读取底部面板的折叠进度，否则清除焦点。
 */
class PanelFocusAction(val target: Any, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> return { (target as ChatBottomPanelCollapse).progress.value }.invoke()
            else -> return { (target as FocusManager).clearFocus() }.invoke()
        }
    }
}
