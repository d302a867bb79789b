/*
 * Maps fixed lowercase color names to PlanetLabelColor entries, each holding a packed color value
 * and a boolean flag.
 */
package com.eltatec.ui.component.main.screen

/** 이름 있는 라벨 색 목록. */
internal val colorsByName: Map<String, PlanetLabelColor> =
    mapOf(
        "lemon" to PlanetLabelColor(0xFFE9C145, true),
        "apricot" to PlanetLabelColor(0xFFE9BE6F, true),
        "mango" to PlanetLabelColor(0xFFDF522D, false),
        "strawberry" to PlanetLabelColor(0xFFD62729, false),
        "cherry" to PlanetLabelColor(0xFFC81B1F, false),
        "rose" to PlanetLabelColor(0xFFD38AB7, false),
        "dragonfruit" to PlanetLabelColor(0xFFD648A5, false),
        "lavender" to PlanetLabelColor(0xFFA762BA, false),
        "grape" to PlanetLabelColor(0xFF5F297C, false),
        "blueberry" to PlanetLabelColor(0xFF3B61A1, false),
        "sky" to PlanetLabelColor(0xFF429EC3, false),
        "lagoon" to PlanetLabelColor(0xFF49B3AD, false),
        "mint" to PlanetLabelColor(0xFF5FDED4, true),
        "kiwi" to PlanetLabelColor(0xFF43AD54, false),
        "cocoa" to PlanetLabelColor(0xFF84371C, false),
    )

/**
 * The name is trimmed and lowercased before lookup, so " Mint " finds mint; null, blank or
 * unlisted names such as "teal" give null.
 */
internal fun findColorByName(name: String?) = colorsByName[name?.trim()?.lowercase()]
