/*
 * Fixed phrase sets for hidden settings commands that switch the performance overlay or pick a
 * theme; normalizeCommand puts raw input in the trimmed, lowercase form the entries use.
 */
package com.dalbenex.eltatec.ui.component.debug

import androidx.compose.runtime.internal.StabilityInferred
import java.util.Locale

@StabilityInferred(parameters = 0)
object SettingsHiddenCommands {
    val perfOnCommands = setOf(
        "perf on",
    )

    val perfOffCommands = setOf(
        "perf off",
    )

    val dayThemeCommands = setOf(
        "solar day",
        "day mode",
        "light mode",
        "白天模式",
    )

    val goldenHourCommands = setOf(
        "golden hour",
        "金色时刻",
    )

    val blueHourCommands = setOf(
        "blue hour",
        "蓝调时刻",
    )

    val nightThemeCommands = setOf(
        "solar night",
        "dark mode",
        "night mode",
        "夜间模式",
    )

    val autoThemeCommands = setOf(
        "solar auto",
        "auto theme",
        "自动主题",
    )

    /**
     * Trims, drops one leading "- ", trims again, then lowercases with Locale.ROOT so case rules
     * don't vary by device locale; "  - Dark Mode " becomes "dark mode", an entry of
     * nightThemeCommands.
     */
    fun normalizeCommand(value: String): String {
        return value
            .trim()
            .removePrefix("- ")
            .trim()
            .lowercase(Locale.ROOT)
    }
}
