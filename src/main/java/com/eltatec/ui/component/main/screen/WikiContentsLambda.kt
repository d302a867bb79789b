/*
 * Packs three unrelated callbacks behind one untyped function, and variant decides how first,
 * second and the argument are cast. Variant 0 is a visibility handler, variant 1 is an effect that
 * removes an item from a registry on dispose, and any other variant is a text predicate over an
 * encyclopedia item. If the types don't match the chosen variant, the call throws
 * ClassCastException.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem

class WikiContentsLambda(
    val first: Any,
    val second: Any,
    val variant: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (variant) {
            0 -> {
                val onDismiss = first as () -> Unit
                val settled = second as MutableState<Boolean>
                val isVisible = arg as Boolean
                // settled is reset on every call whether visible or not, while onDismiss runs only
                // when the argument is true.
                settled.value = false
                if (isVisible) {
                    onDismiss()
                }
                return Unit
            }
            1 -> {
                val registry = first as MutableMap<Any?, Any?>
                val item = second as UserEncyclopediaItem
                val effectScope = arg as DisposableEffectScope
                // The item stays in the registry until the effect is disposed.
                return effectScope.onDispose { registry.remove(item) }
            }
            else -> {
                val predicate = first as (UserEncyclopediaItem, String) -> Any?
                val item = second as UserEncyclopediaItem
                val text = arg as String
                // The predicate must return a Boolean, otherwise this cast fails.
                return predicate(item, text) as Boolean
            }
        }
    }
}
