/*
 * Suspend predicate that is true exactly when the given Float is non-null.
 */
package com.dalbenex.eltatec.ui.component.common

private class TransitionRunningCheck(
) : suspend (Float?) -> Boolean {
    override suspend operator fun invoke(value: Float?): Boolean = value != null
}
