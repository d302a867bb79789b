/*
 * Describes one placed circle by its centre point and its diameter.
 */
package com.dalbenex.eltatec.ui.component.common

internal data class PackedAvatarCircle(val centerX: Float, val centerY: Float, val diameter: Float)
