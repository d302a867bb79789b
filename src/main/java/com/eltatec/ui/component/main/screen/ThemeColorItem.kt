package com.eltatec.ui.component.main.screen

import androidx.annotation.StringRes

/**
 * Theme color item
 */
data class ThemeColorItem(
    val emoji: String,                // 表情符
    @StringRes val title: Int,        // 名称标题
    val primaryColor: String,         // Main color
    val secondaryColor: String        // Secondary color
)
