// Stand-in for the Mapbox Maps SDK v11 style expressions (not served here): an expression is its
// operator and arguments, kept as built.
package com.mapbox.maps.extension.style.expressions.generated

/**
 * Keeps an expression as its operator and argument list, and toString prints it in the style-spec
 * array form with literals printed bare, so Expression.get { literal("name") } prints as ["get",
 * "name"].
 */
class Expression internal constructor(val operator: String, val arguments: List<Any?>) {
    override fun toString(): String =
        if (operator == "literal") arguments.single().toString() else "[\"$operator\"" + arguments.joinToString("") { ", $it" } + "]"

    class ExpressionBuilder(private val operator: String) {
        private val arguments = ArrayList<Any?>()

        fun addArgument(expression: Expression) = apply { arguments.add(expression) }
        fun literal(value: String) = addArgument(Expression("literal", listOf("\"$value\"")))
        fun literal(value: Long) = addArgument(Expression("literal", listOf(value)))
        fun literal(value: Double) = addArgument(Expression("literal", listOf(value)))
        fun literal(value: Boolean) = addArgument(Expression("literal", listOf(value)))
        fun get(key: String) = addArgument(Expression("get", listOf(Expression("literal", listOf("\"$key\"")))))
        fun get(block: ExpressionBuilder.() -> Unit) = addArgument(Expression.get(block))
        fun eq(block: ExpressionBuilder.() -> Unit) = addArgument(Expression.eq(block))
        fun toColor(block: ExpressionBuilder.() -> Unit) = addArgument(Expression.toColor(block))
        fun build() = Expression(operator, arguments.toList())
    }

    companion object {
        @JvmStatic fun get(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("get").apply(block).build()
        @JvmStatic fun eq(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("==").apply(block).build()
        @JvmStatic fun toColor(block: ExpressionBuilder.() -> Unit) = ExpressionBuilder("to-color").apply(block).build()
    }
}
