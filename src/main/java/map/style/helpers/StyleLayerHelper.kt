/*
 * Routes feature-state operation results to library default handlers and offers static helpers for
 * building Mapbox expressions and setting style layer properties. The file-level suppression lets
 * the code reach library members that are not normally visible, such as the DefaultImpls handlers
 * and StyleDefaults. One class serves as both a FeatureStateOperationCallback and an
 * Expected.Action, and the integer kind fixed at construction decides which handler gets each
 * result. The companion functions are JvmStatic so they can be called as plain static methods, and
 * each returns what the library call it wraps returns.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package map.style.helpers

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.FeatureStateOperationCallback
import com.mapbox.maps.extension.compose.style.interactions.generated.FeaturesetFeatureScope
import com.mapbox.maps.extension.compose.style.internal.generated.StyleDefaults
import com.mapbox.maps.extension.style.expressions.generated.Expression
import com.mapbox.maps.extension.style.layers.generated.FillExtrusionLayer
import com.mapbox.maps.extension.style.layers.generated.FillLayer
import com.mapbox.maps.extension.style.layers.generated.LineLayer
import com.mapbox.maps.extension.style.layers.generated.LocationIndicatorLayer
import com.mapbox.maps.extension.style.layers.generated.ModelLayer
import com.mapbox.maps.extension.style.layers.generated.SymbolLayer
import com.mapbox.maps.extension.style.layers.properties.PropertyValue
import com.mapbox.maps.plugin.delegates.MapFeatureStateDelegate

/**
 * kind is read on every run call and never changes, so one instance always routes to the same
 * handler.
 */
class StyleLayerHelper(val kind: Int) : FeatureStateOperationCallback, Expected.Action<Any?> {
    /**
     * Kinds 0 to 6 go to FeaturesetFeatureScope handlers and 16 and 17 go to
     * MapFeatureStateDelegate ones. Every other value, for example 7, 15, 42 or -1, falls to
     * MapFeatureStateDelegate.DefaultImpls.a.
     */
    override fun run(expected: Expected<String, None>) {
        when (kind) {
            0 -> FeaturesetFeatureScope.DefaultImpls.b(expected)
            1 -> FeaturesetFeatureScope.DefaultImpls.h(expected)
            2 -> FeaturesetFeatureScope.DefaultImpls.f(expected)
            3 -> FeaturesetFeatureScope.DefaultImpls.c(expected)
            4 -> FeaturesetFeatureScope.DefaultImpls.a(expected)
            5 -> FeaturesetFeatureScope.DefaultImpls.d(expected)
            6 -> FeaturesetFeatureScope.DefaultImpls.g(expected)
            16 -> MapFeatureStateDelegate.DefaultImpls.b(expected)
            17 -> MapFeatureStateDelegate.DefaultImpls.c(expected)
            else -> MapFeatureStateDelegate.DefaultImpls.a(expected)
        }
    }

    /**
     * The Action overload ignores kind. Its argument must be a non-null String, because a null or
     * any other type makes the cast throw before StyleDefaults is reached.
     */
    override fun run(p0: Any?) {
        StyleDefaults.Companion.a(p0 as kotlin.String)
    }

    companion object {
        @JvmStatic
        fun newExpressionBuilder(
            expressions: kotlin.Array<Expression?>,
            paramName: String,
            operator: String,
        ): Expression.ExpressionBuilder = Expression.ExpressionBuilder(operator)

        /**
         * Builds in one step: a builder is created for operator, block appends the arguments to
         * it, and build() produces the finished Expression.
         */
        @JvmStatic
        fun buildExpression(
            paramName: String,
            operator: String,
            block: Expression.ExpressionBuilder.() -> Unit,
        ): Expression = Expression.ExpressionBuilder(operator).apply(block).build()

        /**
         * All six setters below work the same way: the property name and value are wrapped in a
         * PropertyValue and applied to the given layer. They differ only in the layer type they
         * accept.
         */
        @JvmStatic
        fun setFillExtrusionProperty(
            expression: Expression,
            paramName: String,
            property: String,
            value: Expression,
            layer: FillExtrusionLayer,
        ) = layer.setProperty(PropertyValue(property, value))

        /**
         * Same wrapping as the fill-extrusion setter, applied to a FillLayer.
         */
        @JvmStatic
        fun setFillProperty(
            expression: Expression,
            paramName: String,
            property: String,
            value: Expression,
            layer: FillLayer,
        ) = layer.setProperty(PropertyValue(property, value))

        /**
         * Same wrapping, applied to a LineLayer.
         */
        @JvmStatic
        fun setLineProperty(
            expression: Expression,
            paramName: String,
            property: String,
            value: Expression,
            layer: LineLayer,
        ) = layer.setProperty(PropertyValue(property, value))

        /**
         * Same wrapping, applied to a LocationIndicatorLayer.
         */
        @JvmStatic
        fun setLocationIndicatorProperty(
            expression: Expression,
            paramName: String,
            property: String,
            value: Expression,
            layer: LocationIndicatorLayer,
        ) = layer.setProperty(PropertyValue(property, value))

        /**
         * Same wrapping, applied to a ModelLayer.
         */
        @JvmStatic
        fun setModelProperty(
            expression: Expression,
            paramName: String,
            property: String,
            value: Expression,
            layer: ModelLayer,
        ) = layer.setProperty(PropertyValue(property, value))

        /**
         * Same wrapping, applied to a SymbolLayer.
         */
        @JvmStatic
        fun setSymbolProperty(
            expression: Expression,
            paramName: String,
            property: String,
            value: Expression,
            layer: SymbolLayer,
        ) = layer.setProperty(PropertyValue(property, value))
    }
}
