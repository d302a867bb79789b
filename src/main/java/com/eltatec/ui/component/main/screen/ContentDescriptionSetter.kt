/*
 * Sets an accessibility content description in a semantics block by reading one of three string
 * resources through the context on each call: kind 0 and kind 1 each have their own resource, and
 * every other value uses the third.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class ContentDescriptionSetter(
    val context: Context,
    val kind: Int,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        when (kind) {
            0 -> semantics.contentDescription = context.getString(2131952809)

            1 -> semantics.contentDescription = context.getString(2131953009)

            else -> semantics.contentDescription = context.getString(2131952264)
        }
    }
}
