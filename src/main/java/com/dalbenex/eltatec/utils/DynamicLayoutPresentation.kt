package com.dalbenex.eltatec.utils

/**
 * How a dynamic layout is being shown. Static presentations play nothing (no video, voice or
 * effects); fixed ones keep a bounded height and clamp long text.
 */
enum class DynamicLayoutPresentation(val isStatic: Boolean, val isFixed: Boolean) {
    Measurement(isStatic = true, isFixed = false),
    FixedPreview(isStatic = false, isFixed = true),
    FullContent(isStatic = false, isFixed = false),
    Thumbnail(isStatic = true, isFixed = true),
}
