/*
 * Maps keys to leading and trailing icon flags. A column shows when any entry sets its flag, so
 * both are false when the map is empty.
 */
package com.dalbenex.eltatec.ui.component.common

import androidx.compose.runtime.mutableStateMapOf

class MenuIconColumns {

    val columns = mutableStateMapOf<Any?, Pair<Boolean, Boolean>>()

    val leading: Boolean
        get() = columns.values.any { it.first }

    val trailing: Boolean
        get() = columns.values.any { it.second }
}
