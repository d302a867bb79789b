/*
 * Turns one captured value and one argument into a single-argument callback, with kind choosing
 * the behavior: return a gradient view, store a measured height, shift a graphics layer, clear
 * focus, or set a content description. Each branch casts both values, so pairing a kind with the
 * wrong captured type throws ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.login

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntSize

/** Callbacks de um so valor capturado, escolhidos por [kind]. */
internal class LoginActionHandler(
    private val captured: Any,
    private val kind: Int,
) : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = when (kind) {
        // The Context is only type-checked, and every call returns the same captured view.
        0 -> (captured as LoginGradientView).also { p as Context }
        1 -> {
            (captured as MutableIntState).intValue =
                (p as IntSize).height
            Unit
        }
        2 -> {
            val animatable = captured as Animatable<Float, AnimationVector1D>
            val scope = p as GraphicsLayerScope
            val breathe = animatable.value
            // The animated value is scaled by density into pixels, so a value of 4 at density 2.5
            // gives 10 px.
            scope.translationX = scope.density * breathe
            Unit
        }
        3 -> {
            val fm = captured as FocusManager
            p as KeyboardActionScope
            fm.clearFocus()
            Unit
        }
        else -> {
            // Every kind other than 0 to 3 lands here, so captured must then be a String.
            val cd = captured as String
            (p as SemanticsPropertyReceiver).contentDescription = cd
            Unit
        }
    }
}
