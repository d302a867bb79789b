/*
 * Card corner values derived from FcRadii.card, plus a half-radius card shape; Java sees the full
 * card shape as getCardShape.
 */
package com.dalbenex.eltatec.ui.component.theme

val cardCornerRadius = FcRadii.card
@get:JvmName("getCardShape")
val sizeCardShape = createSquircleShape(cardCornerRadius)
val cardShapeHalf = createSquircleShape(cardCornerRadius / 2)
