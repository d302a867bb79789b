/*
 * A callable that maps a string code to one of two numbers, depending on whether the map holds a
 * non-null value for that code.
 */
package com.eltatec.ui.component.main.screen

class CodeValueMapper(
    val values: Map<String, *>,
    val matchValue: Double,
    val fallbackValue: Double,
) : (String) -> Double {
    /**
     * An absent key and a key mapped to null both give the fallback. For example, with values
     * {a=1}, match 2.0 and fallback 0.5, "a" gives 2.0 and "b" gives 0.5.
     */
    override fun invoke(code: String): Double =
        if (values[code] != null) matchValue else fallbackValue
}
