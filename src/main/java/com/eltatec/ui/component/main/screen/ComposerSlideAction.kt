package com.eltatec.ui.component.main.screen

/** What a released slider knob does: right edge publishes, left edge discards. */
internal enum class ComposerSlideAction { PUBLISH, DISCARD }

/**
 * The action for a knob released at [offset] of [travel] px either side: it must pass 80% of the
 * travel; publishing also needs [publishEnabled]. Null while disabled or short of either edge.
 */
internal fun slideActionFor(offset: Float, travel: Float, enabled: Boolean, publishEnabled: Boolean): ComposerSlideAction? =
    when {
        !enabled || travel <= 0f -> null
        offset >= travel * 0.8f && publishEnabled -> ComposerSlideAction.PUBLISH
        offset <= -travel * 0.8f -> ComposerSlideAction.DISCARD
        else -> null
    }
