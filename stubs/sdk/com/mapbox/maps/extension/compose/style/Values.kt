// Stand-in for the Mapbox Maps Compose extension v11 style values (not served here): each wraps
// the style value it stands for.
package com.mapbox.maps.extension.compose.style

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.mapbox.bindgen.Value

data class BooleanValue(val value: Value) {
    constructor(value: Boolean) : this(Value(value))
}

data class DoubleValue(val value: Value) {
    constructor(value: Double) : this(Value(value))
}

data class DoubleListValue(val value: Value) {
    constructor(value: List<Double>) : this(Value(value.map(::Value)))
}

data class ColorValue(val value: Value) {
    constructor(color: Color) : this(
        Value(color.toArgb().let { "rgba(${it shr 16 and 0xff}, ${it shr 8 and 0xff}, ${it and 0xff}, ${color.alpha})" }),
    )
}
