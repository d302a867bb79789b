/*
 * Serves two login field modifiers from one class, choosing by the stored value's runtime type: a
 * String sets semantics, a Density draws an edge fade. The flag means a different thing in each
 * mode.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.unit.Density
import kotlin.math.min

class LoginFieldLambda private constructor(
    private val value: Any,
    private val useSmsOtp: Boolean
) : Function1<Any?, Any?> {

    override fun invoke(scope: Any?): Any? {
        when (this.value) {
            is String -> {
                (scope as SemanticsPropertyReceiver).contentDescription = this.value
                // Autofill content type: SMS one-time code when the flag is set, otherwise phone
                // number.
                scope.contentType = if (this.useSmsOtp) {
                    ContentType.SmsOtpCode
                } else {
                    ContentType.PhoneNumber
                }
            }
            else -> {
                (scope as ContentDrawScope).drawContent()
                // Fades out both horizontal edges of the drawn content
                if (this.useSmsOtp && scope.size.width > 0.0f) {
                    // Fade width is 16 dp in pixels capped at a quarter of the width, e.g. density
                    // 2.75 and width 400 give 44, width 100 gives 25.
                    val fadePx = min((this.value as Density).density * 16, scope.size.width / 4)
                    // The cap keeps this at most 0.25, so the two inner stops never cross; 44/400
                    // gives 0.11, and the width check above keeps the division defined.
                    val edge = fadePx / scope.size.width
                    scope.drawRect(
                        brush = Brush.horizontalGradient(
                            Pair(0.0f, Color.Transparent),
                            Pair(edge, Color.Black),
                            Pair(1.0f - edge, Color.Black),
                            Pair(1.0f, Color.Transparent)
                        ),
                        blendMode = BlendMode.DstIn
                    )
                }
            }
        }
        return Unit
    }

    constructor(contentDescription: String, useSmsOtp: Boolean) : this(contentDescription as Any, useSmsOtp)
    constructor(useSmsOtp: Boolean, density: Density) : this(density as Any, useSmsOtp)
}
