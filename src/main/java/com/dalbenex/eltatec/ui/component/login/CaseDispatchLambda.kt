/*
 * Bundles many small Compose, map, coroutine and serialization callbacks into one function object
 * whose behaviour is picked by the integer code given at construction. Each case casts its
 * argument to the type it expects, so a mismatched argument throws ClassCastException, while cases
 * 19 and 20 return null through safe casts instead.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import com.mapbox.maps.plugin.gestures.generated.GesturesSettings
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.serializerOrNull
import kotlin.coroutines.CoroutineContext

@OptIn(InternalSerializationApi::class)
@Suppress("UNCHECKED_CAST")
class CaseDispatchLambda(private val type: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return when (this.type) {
            0 -> Unit
            1 -> Unit
            2 -> Unit
            3 -> (p1 as SemanticsPropertyReceiver).heading()
            4 -> (p1 as SemanticsPropertyReceiver).heading()
            5 -> p1 as Int
            // Negates the argument, so 5 becomes -5.
            6 -> -(p1 as Int)
            7 -> -(p1 as Int)
            // Offscreen compositing gives the layer its own buffer, so a DstIn mask like case 9's
            // affects only the layer's pixels.
            8 -> {
                (p1 as GraphicsLayerScope).compositingStrategy = CompositingStrategy.Offscreen
                Unit
            }
            9 -> {
                val scope: ContentDrawScope = p1 as ContentDrawScope
                scope.drawContent()
                // With DstIn the gradient masks the content just drawn: fully visible from 30% to
                // 70% of the width, fading to transparent at both edges.
                scope.drawRect(
                    brush = Brush.horizontalGradient(
                        Pair(0.0f, Color.Transparent),
                        Pair(0.3f, Color.Black),
                        Pair(0.7f, Color.Black),
                        Pair(1.0f, Color.Transparent)
                    ),
                    blendMode = BlendMode.DstIn
                )
                Unit
            }
            10 -> Unit
            // Removes the node from focus traversal.
            11 -> {
                (p1 as FocusProperties).canFocus = false
                Unit
            }
            12 -> {
                val byteValue: Byte = p1 as Byte
                // Two lowercase hex digits; Java's formatter treats a Byte as unsigned here, so 10
                // gives 0a and -1 gives ff.
                return String.format("%02x", byteValue)
            }
            // Returns the wrapped cause, which may be null.
            13 -> (p1 as Throwable).cause
            // Turns off scroll gestures on the map settings builder.
            14 -> {
                (p1 as GesturesSettings.Builder).setScrollEnabled(false)
                Unit
            }
            15 -> {
                (p1 as GesturesSettings.Builder).setScrollEnabled(false)
                Unit
            }
            16 -> Unit
            17 -> Unit
            18 -> {
                (p1 as GraphicsLayerScope).compositingStrategy = CompositingStrategy.Offscreen
                Unit
            }
            // Yields the argument only if it is a CoroutineDispatcher, else null.
            19 -> p1 as? CoroutineDispatcher
            20 -> {
                val element = p1 as CoroutineContext.Element
                val executor = element as? ExecutorCoroutineDispatcher
                executor
            }
            21 -> p1
            22 -> {
                val typeClass = p1 as kotlin.reflect.KClass<Any>
                // If the first lookup is null and typeClass is an interface, a
                // PolymorphicSerializer is built. Otherwise the result is null.
                typeClass.serializerOrNull() ?: if (typeClass.java.isInterface) {
                    PolymorphicSerializer(typeClass)
                } else {
                    null
                }
            }
            23 -> {
                val typeClass = p1 as kotlin.reflect.KClass<Any>
                val cached = typeClass.serializerOrNull()
                val serializer = cached ?: if (typeClass.java.isInterface) {
                    PolymorphicSerializer(typeClass)
                } else {
                    null
                }
                // Wraps a found serializer so it also accepts null values; with no serializer the
                // result stays null.
                if (serializer != null) serializer.nullable else null
            }
            24 -> Unit
            else -> {
                val byteValue: Byte = p1 as Byte
                // Any code not listed lands here and formats the Byte as two uppercase hex digits,
                // so 10 gives 0A.
                String.format("%02X", byteValue)
            }
        }
    }
}
