package com.eltatec.ui.component.main.screen

import androidx.annotation.StringRes
import com.dalbenex.eltatec.R

/**
 * Theme color item
 */
data class ThemeColorItem(
    val emoji: String,                // 表情符
    @StringRes val title: Int,        // 名称标题
    val primaryColor: String,         // Main color
    val secondaryColor: String        // Secondary color
)

/** The theme colours the theme-colour menu offers. */
val themeColorItems = listOf(
    ThemeColorItem("🔴", R.string.theme_color_red, "#E53935", "#FFCDD2"),
    ThemeColorItem("🟠", R.string.theme_color_orange, "#FB8C00", "#FFE0B2"),
    ThemeColorItem("🟢", R.string.theme_color_green, "#43A047", "#C8E6C9"),
    ThemeColorItem("🔵", R.string.theme_color_blue, "#1E88E5", "#BBDEFB"),
    ThemeColorItem("🟣", R.string.theme_color_purple, "#8E24AA", "#E1BEE7"),
)
