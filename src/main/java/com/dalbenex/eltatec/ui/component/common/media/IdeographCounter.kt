/*
 * Counts each code point it receives into one of two shared integer holders, one for ideographic
 * characters and one for all others.
 */
package com.dalbenex.eltatec.ui.component.common.media

import java.util.function.IntConsumer
import kotlin.jvm.internal.Ref

class IdeographCounter(
    private val ideographCount: Ref.IntRef,
    private val otherCount: Ref.IntRef,
) : IntConsumer {
    override fun accept(codePoint: Int) {
        if (Character.isIdeographic(codePoint)) ideographCount.element += 1 else otherCount.element += 1
    }
}
