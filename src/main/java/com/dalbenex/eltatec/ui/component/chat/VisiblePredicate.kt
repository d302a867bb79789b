/*
 * Identity predicate that lets Flow.first stop at the first true value.
 */
package com.dalbenex.eltatec.ui.component.chat

internal class VisiblePredicate : suspend (Boolean) -> Boolean {
  override suspend fun invoke(it: Boolean): Boolean = it
}
