/*
 * Kind 0 filters kept pages: a page passes only when its key is not in the first set, is in the
 * second list and differs from the third string. Other kinds build a media selection host
 * disposer.
 */
package com.dalbenex.eltatec.ui.component.common

import android.app.Activity
import androidx.compose.runtime.State
import com.dalbenex.eltatec.ui.component.main.MediaSelections

public class KeptPageFilterLambda(public val first: Any?, public val kind: Int, public val second: Any?, public val third: Any?) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    public override fun invoke(p1: Any?): Any? = when (this.kind) {
        0 -> { val p = p1 as KeptPage<*>; val k = second as ArrayList<Any?>; val c = third as String?; !(first as Set<Any?>).contains(p.key) && p.key in k && p.key != c }
        else -> MediaSelectionHostDispose(first as Activity, second as MediaSelections, third as State<*>)
    }
}
