/*
 * Draws a full-screen message with no interaction: the login gradient fills the screen, and a
 * padded, centered box shows one bold white heading read from a string resource. The text
 * auto-sizes between 17 and 34 sp and carries a shadow built from the theme's first shadow layer.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextShadowToken
import com.dalbenex.eltatec.ui.component.theme.resolve

/**
 * Tela de versao minima: mensagem centralizada sobre o degrade de login, com padding
 * [FcSpacing.loose] em volta do bloco.
 */
@Composable
internal fun UnsupportedAppVersionScreen() {
    Box(modifier = Modifier.fillMaxSize()) {
        // The gradient is drawn first so it sits under the text, since Box stacks its children in
        // order.
        LoginGradientBackground(modifier = Modifier.fillMaxSize())
        // Padding comes after fillMaxSize, so the loose spacing insets the content within the full
        // screen.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(FcSpacing.loose),
            contentAlignment = Alignment.Center,
        ) {
            // The layer1 blur, vertical offset and color are copied into a text shadow token,
            // which is resolved into the style's shadow.
            val embossToken = FcShadows.layer1
            val pilhaEstelarMessage = stringResource(R.string.login_pilha_estelar_version_gate_message)
            // Remembered so that recomposition reuses one auto-size instance instead of building a
            // new one.
            val titleAutoSize = remember {
                TextAutoSize.StepBased(
                    minFontSize = 17.sp,
                    maxFontSize = 34.sp,
                )
            }
            // Auto-size picks the largest step from 34 sp down to 17 sp that fits the width. The
            // line height is given in em, so it scales with that size: about 41 sp at 34 sp and
            // 20.5 sp at 17 sp.
            BasicText(
                text = pilhaEstelarMessage,
                modifier =
                Modifier
                    .fillMaxWidth()
                    .semantics {
                        // Marks the message as a heading for accessibility services.
                        heading()
                    },
                style = TextStyle(
                    color = Color.White,
                    fontSize = 34.sp,
                    lineHeight = 1.2058823f.em,
                    fontWeight = FontWeight.Bold,
                    platformStyle = PlatformTextStyle(includeFontPadding = false),
                    fontFamily = FontFamily.SansSerif,
                    shadow = FcTextShadowToken(
                        blurRadius = embossToken.blurRadius,
                        offsetY = embossToken.offsetY,
                        color = embossToken.color,
                    ).resolve(),
                ),
                autoSize = titleAutoSize,
            )
        }
    }
}
