/*
 * Holds the stroke width tokens for the voice guideline; regular is the default width used by
 * VoiceGuideline.
 */
package com.dalbenex.eltatec.ui.component.common.voice

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * ボイスガイドラインの線幅トークン。
 */
public object VoiceGuidelineSize {
    public val regular: Dp = 3.dp

    public val large: Dp = 4.dp
}
