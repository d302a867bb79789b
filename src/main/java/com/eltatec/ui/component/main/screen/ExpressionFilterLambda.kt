/*
 * Packs many small one-argument callbacks into one class, with kind choosing which runs. Most
 * branches receive a Mapbox expression builder and append either a literal property name or a get
 * of such a name, while kinds 1 and 21 give a GeoJSON source builder an empty feature collection.
 * Kinds 8, 9, 11, 17, 22 and 23 nest another instance as the block of get, so kind 8 yields a get
 * of "lineStyle" followed by the SOLID stroke style's wire value. Each branch casts v to the type
 * it expects, so an argument of another type throws ClassCastException.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import com.mapbox.geojson.FeatureCollection
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.sources.generated.GeoJsonSource
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState

class ExpressionFilterLambda(
    val kind: Int,
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(v: Any?): Any? = when (kind) {
        // Returns the argument itself, cast to Long.
        0 -> v as Long
        1 -> {
            val builder = v as GeoJsonSource.Builder
            // An empty feature list gives a source that starts with no features to render.
            builder.featureCollection(FeatureCollection.fromFeatures(emptyList()))
            Unit
        }
        2 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("modelUrl")
            Unit
        }
        3 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("rotation")
            Unit
        }
        4 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("scale")
            Unit
        }
        5 -> {
            val layout = v as DynamicLayout
            Unit
        }
        6 -> {
            val detail = v as StepDetail
            // Returns the step detail's canViewDetail value rather than Unit.
            detail.canViewDetail
        }
        7 -> {
            v as SemanticsPropertyReceiver
            Unit
        }
        8 -> {
            val builder = v as Expression.ExpressionBuilder
            // Casting to the extension-function type works because at runtime both are a
            // one-argument function; kind 14 then appends the "lineStyle" literal inside the get.
            builder.get(ExpressionFilterLambda(14) as (Expression.ExpressionBuilder.() -> Unit))
            builder.literal(CaStrokeStyle.SOLID.wireValue)
            Unit
        }
        9 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.get(ExpressionFilterLambda(15) as (Expression.ExpressionBuilder.() -> Unit))
            Unit
        }
        10 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("lineWidth")
            Unit
        }
        11 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.get(ExpressionFilterLambda(13) as (Expression.ExpressionBuilder.() -> Unit))
            // Same shape as kind 8, reading the line style through kind 13 and comparing material
            // with the DASHED wire value.
            builder.literal(CaStrokeStyle.DASHED.wireValue)
            Unit
        }
        12 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("fillColor")
            Unit
        }
        13 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("lineStyle")
            Unit
        }
        14 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("lineStyle")
            Unit
        }
        15 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("strokeColor")
            Unit
        }
        16 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("strokeColor")
            Unit
        }
        17 -> {
            val builder = v as Expression.ExpressionBuilder
            // Kinds 9, 17 and 23 all produce a get of "strokeColor", through nested kinds 15, 19
            // and 16.
            builder.get(ExpressionFilterLambda(19) as (Expression.ExpressionBuilder.() -> Unit))
            Unit
        }
        18 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("lineWidth")
            Unit
        }
        19 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("strokeColor")
            Unit
        }
        20 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("flowId")
            Unit
        }
        21 -> {
            val builder = v as GeoJsonSource.Builder
            builder.featureCollection(FeatureCollection.fromFeatures(emptyList()))
            Unit
        }
        22 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.get(ExpressionFilterLambda(12) as (Expression.ExpressionBuilder.() -> Unit))
            // Nested kind 12 makes this a get of "fillColor".
            Unit
        }
        23 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.get(ExpressionFilterLambda(16) as (Expression.ExpressionBuilder.() -> Unit))
            Unit
        }
        24 -> {
            val builder = v as Expression.ExpressionBuilder
            builder.literal("lineWidth")
            Unit
        }
        25 -> {
            v as Boolean
            Unit
        }
        26 -> {
            v as SemanticsPropertyReceiver
            Unit
        }
        27 -> {
            v as SemanticsPropertyReceiver
            Unit
        }
        28 -> {
            v as SemanticsPropertyReceiver
            Unit
        }
        else -> {
            val state = v as ChatPresentationState
            Unit
        }
    }
}
