/*
 * Solid, dashed or no stroke, each paired with a lowercase wire string.
 */
package com.eltatec.ui.component.main.screen

enum class CaStrokeStyle(val wireValue: String) {
    SOLID("solid"),
    DASHED("dashed"),
    NONE("none"),
    ;

    companion object
}
