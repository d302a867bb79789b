package com.eltatec.ui.component.main.screen

import androidx.compose.ui.graphics.vector.ImageVector

// Aliases from catalogue icon keys to Material symbol names.
private val iconAliases = mapOf("dynamic" to "smart_display.fill",
    "game" to "sports_score",
    "review" to "map.fill",
    "trigger" to "arrow_circle_right.fill",
    "magnifyingglass" to "search",
    "play.rectangle.fill" to "smart_display.fill",
    "flag.pattern.checkered" to "sports_score",
    "theatermasks" to "theater_comedy",
    "theatermasks.fill" to "theater_comedy.fill",
    "heart" to "favorite",
    "heart.fill" to "favorite.fill",)

/** Resolves a catalogue icon key to a Material symbol, or [fallback] when none can be loaded. */
fun resolveIcon(fallback: ImageVector, iconKey: String,): ImageVector {
    var name = iconKey.trim()
    if (name.isEmpty()) return fallback
    // Aliases are matched case-insensitively, while keys without an alias keep their original
    // case.
    name = iconAliases[name.lowercase()] ?: name
    val filled = name.endsWith(".fill")
    // ".fill" is 5 characters long, so "heart.fill" maps to "favorite.fill" and loads "favorite"
    // with filled set to true.
    if (filled) name = name.dropLast(5)
    // Filled and outline variants of the same symbol are cached under separate keys.
    val cacheKey = if (filled) name + ".fill" else name
    // Failed loads are cached as well, so a missing symbol is not loaded again.
    val symbol = MaterialSymbols.cache.getOrPut(cacheKey) { runCatching { MaterialSymbols.loadSymbol(name, filled,)!! } }
    return symbol.getOrNull() ?: fallback
}
