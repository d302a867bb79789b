/*
 * Builds one of three lambda bodies chosen by caseId from five captures typed Any and cast in each
 * branch. Cases 0 and 1 fill a LazyListScope with one row per integer in a captured list, giving
 * every row the same three MutableIntStates and one Boolean state. Any other case runs as a
 * DisposableEffect body. It registers a lifecycle observer and a pre-draw listener on the view,
 * runs the listener once, and returns a disposable holding those registrations. If a caseId is
 * paired with captures of the wrong types, the casts throw ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import android.view.View
import android.view.Window

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle

import com.dalbenex.eltatec.ui.component.common.HdrPreDrawListener
import com.dalbenex.eltatec.ui.component.common.HdrVisibilityDisposable
import com.dalbenex.eltatec.ui.component.common.HdrWindowLifecycleObserver

class DateListOrHdrEffect(
    private val primary: Any,
    private val secondary: Any,
    private val stateRef: MutableState<Any?>,
    private val tertiary: Any,
    private val quaternary: Any,
    private val caseId: Int,
) : Function1<Any?, Any?> {

    /**
     * Builds the effect case (caseId 2). Arguments are reordered: the lifecycle goes into
     * secondary and the window into tertiary, which is where the else branch reads them.
     */
    constructor(
        view: View,
        window: Window,
        stateRef: MutableState<Any?>,
        lifecycle: Lifecycle,
        extra: Any,
    ) : this(view, lifecycle, stateRef, window, extra, 2)

    override fun invoke(p1: Any?): Any? =
        when (caseId) {
            // Cases 0 (years) and 1 (months) differ only in their row. Both read four
            // captured states.
            0 -> {
                val time = primary as List<*>
                val minute = secondary as MutableIntState
                val updateDateTime = stateRef
                val lambda = tertiary as MutableIntState
                val dismissGesture = quaternary as MutableIntState
                p1 as LazyListScope
                // With key set to null, rows are identified by position. The contentType lambda is
                // built over the same Int list as the rows.
                p1.items(
                    count = time.size,
                    key = null,
                    contentType = ContentTypeLambda(NullItemKey(), time as List<Int>),
                    itemContent = { idx -> YearMenuItem(time, idx, minute, updateDateTime as MutableState<Boolean>, lambda, dismissGesture) },
                )
                Unit
            }

            1 -> {
                val time = primary as List<*>
                val minute = secondary as MutableIntState
                val updateDateTime = stateRef
                val lambda = tertiary as MutableIntState
                val dismissGesture = quaternary as MutableIntState
                p1 as LazyListScope
                p1.items(
                    count = time.size,
                    key = null,
                    contentType = ContentTypeLambda(NullItemKey(), time as List<Int>),
                    itemContent = { idx -> MonthListItem(time, minute, updateDateTime as MutableState<Boolean>, lambda, dismissGesture)(this, idx) },
                )
                Unit
            }

            else -> {
                val view = primary as View
                val lifecycle = secondary as Lifecycle
                val window = tertiary as Window
                p1 as DisposableEffectScope
                // The observer and the listener get the same view, window, state, lifecycle and
                // extra capture, so they act on shared inputs.
                val lifecycleObserver = HdrWindowLifecycleObserver(view, window, stateRef, lifecycle, quaternary)
                val viewTreeObserver = view.viewTreeObserver
                val preDrawListener = HdrPreDrawListener(view, window, stateRef, lifecycle, quaternary)
                lifecycle.addObserver(lifecycleObserver)
                viewTreeObserver.addOnPreDrawListener(preDrawListener)
                // Running onPreDraw once applies the listener's logic right away, without waiting
                // for the next draw pass.
                preDrawListener.onPreDraw()
                // This becomes the effect's disposal result. It receives the exact observer and
                // listener instances registered above, plus the ViewTreeObserver fetched before
                // registration.
                HdrVisibilityDisposable(lifecycle, lifecycleObserver, viewTreeObserver, preDrawListener, window, quaternary)
            }
        }
}
