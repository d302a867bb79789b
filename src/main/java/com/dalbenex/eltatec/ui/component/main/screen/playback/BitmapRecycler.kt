/*
 * Recycles the bitmap held as the first element of the given pair. The error, the context and the
 * pair's second element are ignored.
 */
package com.dalbenex.eltatec.ui.component.main.screen.playback

import android.graphics.Bitmap
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function3

internal object BitmapRecycler :
    Function3<Throwable, Pair<Bitmap, *>, CoroutineContext, Unit> {
    override fun invoke(error: Throwable, value: Pair<Bitmap, *>, context: CoroutineContext) {
        value.first.recycle()
    }
}
