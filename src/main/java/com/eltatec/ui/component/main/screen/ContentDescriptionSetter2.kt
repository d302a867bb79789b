/*
 * Applies one label to the receiver passed in, and kind chooses how. Most kinds set it as the
 * semantics content description. Kinds 3 and 5 use it as the click action label. Kind 4 appends to
 * a Mapbox expression builder instead of semantics. Kinds without a branch of their own, such as
 * 14 or -1, also set the content description, so only 3, 4 and 5 differ in effect.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import com.mapbox.maps.extension.style.expressions.generated.Expression

/**
 * The type of the input depends on kind. Kind 4 needs an Expression.ExpressionBuilder and every
 * other kind needs a SemanticsPropertyReceiver, and a mismatch throws ClassCastException at the
 * cast.
 */
class ContentDescriptionSetter2(
    private val label: String,
    private val kind: Int
) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        when (kind) {
            0 -> {
                val receiver = input as SemanticsPropertyReceiver
                val lineHeight = dottedLineHeight
                receiver.contentDescription =
                    label
            }
            // Kinds 1, 2 and 6 through 13 do exactly what kind 0 does.
            1 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            2 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            3 -> {
                val receiver = input as SemanticsPropertyReceiver
                // Passes null as the action, so only the accessibility label of the click action
                // is set and no handler is supplied here.
                receiver.onClick(
                    label,
                    null
                )
            }
            4 -> {
                val builder = input as Expression.ExpressionBuilder
                // The builder keeps its arguments in call order, so the get sub-expression built
                // from ExpressionFilterLambda(20) comes before the label literal.
                builder.get(
                    ExpressionFilterLambda(
                        20
                    ) as (Expression.ExpressionBuilder.() -> Unit)
                )
                // The label goes in as a string literal argument of the expression being built.
                builder.literal(
                    label
                )
            }
            5 -> {
                val receiver = input as SemanticsPropertyReceiver
                // Same as kind 3: it sets the click label with no action.
                receiver.onClick(
                    label,
                    null
                )
            }
            6 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            7 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            8 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            9 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            10 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            11 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            12 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            13 -> {
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
            else -> {
                // The fallback for every unlisted kind, including negative ones.
                val receiver = input as SemanticsPropertyReceiver
                receiver.contentDescription =
                    label
            }
        }
    }
}
