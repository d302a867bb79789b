/*
 * Runs one of several two-argument bodies chosen by the mode fixed at construction, casting the
 * untyped arguments to whatever that body needs. Modes build labels, write the theme blend, merge
 * coroutine contexts, compare, increment, or look up a serializer for a class and its type
 * arguments.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.dalbenex.eltatec.ui.component.common.voice

import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlinx.coroutines.CopyableThreadContextElement
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.parametrizedSerializerOrNull
import kotlinx.serialization.serializersForParameters

/**
 * mode 별로 서로 다른 2-인자 lambda 본체를 수행하는 dispatcher.
 */
class VoiceLambdaDispatcher(private val mode: Int) : (Any?, Any?) -> Any? {
    /**
     * Each cast throws ClassCastException when the caller passes an argument of the wrong type for
     * the mode.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?): Any? =
        when (mode) {
            0 -> Unit
            1 -> "p${p1 as Int}"
            2 -> "l${p1 as Int}"
            3 -> {
                SolarThemeController.phaseTransitionBlend = p1 as Float
                Unit
            }
            4 -> (p1 as Boolean) || p2 is CopyableThreadContextElement<*>
            5 -> {
                val context = p1 as CoroutineContext
                val element = p2 as CoroutineContext.Element
                // A copyable element is added through copyForChild, so the merged context holds
                // the copy rather than the element passed in.
                if (element is CopyableThreadContextElement<*>) {
                    context.plus(element.copyForChild())
                } else {
                    context.plus(element)
                }
            }
            6 -> p1 == p2
            7 -> (p1 as Int) + 1
            8 -> {
                val clazz = p1 as KClass<Any>
                val types = p2 as List<KType>
                // The !! throws when no serializer can be found for the type arguments.
                val serializers = EmptySerializersModule().serializersForParameters(types, true)!!
                clazz.parametrizedSerializerOrNull(serializers) { types[0].classifier }
            }
            else -> {
                val clazz = p1 as KClass<Any>
                val types = p2 as List<KType>
                val serializers = EmptySerializersModule().serializersForParameters(types, true)!!
                clazz.parametrizedSerializerOrNull(serializers) { types[0].classifier }?.nullable
            }
        }
}
