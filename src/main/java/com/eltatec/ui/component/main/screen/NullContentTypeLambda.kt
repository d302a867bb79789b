/*
 * Content-type function that returns null for every item it is given.
 */
package com.eltatec.ui.component.main.screen

object NullContentTypeLambda : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
