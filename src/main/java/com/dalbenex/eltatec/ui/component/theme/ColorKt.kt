/*
 * Defines the UI's named colors. A few are fixed ARGB constants; the rest are getters that read
 * FcColors or FcShadows on every access, so they always return what those objects currently hold.
 */
package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.graphics.Color

val Purple200 = Color(0xFFBB86FC)
val Purple500 = Color(0xFF6200EE)
val Purple700 = Color(0xFF3700B3)
val Teal200 = Color(0xFF03DAC5)
val Red200 = Color(0xFFDD455C)
val Red500 = Color(0xFFC42A4E)
val Red700 = Color(0xFF550909)
val fcPurple = Color(0xFFBF3FBF)
val fcOther = Color(0xFF00BFFF)
val fcFrontLayerColor1 = Color(0xFF080808)
val fcFrontLayerColor = Color(0xFF080808)
val vanDykeColor = Color(0xFF543D31)


/**
 * Comes from the second shadow layer's color, not from a FcColors fill.
 */
val fcCardColor: Color get() = FcShadows.layer2.color

val createChannelColor: Color get() = FcColors.muted

val fcBackgroudColor: Color get() = FcColors.background

val fcYello: Color get() =
    FcColors.goldenGlow

val fcGreen: Color get() =
    FcColors.success

val fcRed: Color get() =
    FcColors.danger

val fcBlue: Color get() =
    FcColors.advance

val fcBlack: Color get() =
    FcColors.onSurface

val fcOrnge: Color get() =
    FcColors.accent

val userSetButtonBackgroundColor: Color get() = FcColors.surface

val tabRowTextColor: Color get() = FcColors.onBackground

val cafeNicknameColor: Color get() =
    FcColors.accent

val white: Color  get() = FcColors.pureWhite

val squareExtensionPointColor: Color get() = FcColors.onSurface

val dynamicLayoutVideoButtonColor: Color get() =
    FcColors.surface

/**
 * The three shimmer getters step onSurface alpha from 0.08 to 0.10 to 0.12, so the highlight is
 * the faintest and the base the strongest.
 */
val shimmerHighlightColor: Color get(){
    return FcColors.onSurface.copy(alpha = 0.08f)
}

val shimmerMidColor: Color get(){
    return FcColors.onSurface.copy(alpha = 0.10f)
}

val shimmerBaseColor: Color get(){
    return FcColors.onSurface.copy(alpha = 0.12f)
}



/**
 * The shadow color at 0.375 alpha, which is three eighths opacity.
 */
val createButtonColor: Color get() = FcColors.shadow.copy(alpha = 0.375f)

val createEditButtonColor: Color get() = FcColors.pureWhite

val mainActivityTabRowColor: Color get() = FcColors.surface
