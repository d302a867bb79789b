/*
 * A zero-argument callback chosen by kind: it returns the speech-unavailable string from a
 * Context, calls itemDidFinish on a MediaPlayerManager, or sets a boolean state to true.
 */
package com.dalbenex.eltatec.ui.component.common.media

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.R

public class MediaActionFunction0(
    private val payload: Any,
    private val kind: Int,
) : Function0<Any?> {
    public override fun invoke(): Any? = when (kind) {
        0 -> (payload as Context).getString(R.string.media_speech_unavailable)
        1 -> (payload as MediaPlayerManager).itemDidFinish()
        else -> {
            (payload as MutableState<Boolean>).value = true
            Unit
        }
    }
}
