/*
 * Espresso idling resource that is idle exactly when the shared pendingCount is zero; callers
 * raise and lower it, and Espresso finds out only by polling.
 */
package com.dalbenex.eltatec.utils

import androidx.test.espresso.IdlingResource
import java.util.concurrent.atomic.AtomicInteger

class SimpleCountingIdlingResource : IdlingResource {
    @JvmField
    val pendingCount = AtomicInteger(0)

    override fun getName(): String {
        return "GLOBAL"
    }

    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) {
    }

    override fun isIdleNow(): Boolean {
        return pendingCount.get() == 0
    }

}
