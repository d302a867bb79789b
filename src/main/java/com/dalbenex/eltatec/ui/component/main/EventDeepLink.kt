/*
 * Checks whether a shared code is usable: it must not be blank, must have at most 32 code points,
 * and must contain no slash, backslash or control character.
 */
package com.dalbenex.eltatec.ui.component.main

internal object EventDeepLink {
    fun isValidCode(name: String): Boolean {
        if (name.isBlank() || name.codePointCount(0, name.length) > 32) return false
        for (ch in name) {
            if (ch == '/' || ch == '\\' || ch.isISOControl()) return false
        }
        return true
    }
}
