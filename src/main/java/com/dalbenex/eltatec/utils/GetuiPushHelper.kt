/*
 * Starts the push SDK only after privacy consent is stored, then binds the user name as an alias
 * once a client id exists. bindAlias cancels any pending bind job and waits up to 60 s for the
 * client id. It skips the bind when the same user and client pair is already bound, and spaces
 * bind calls at least 5.5 s apart. The state lives in this singleton's fields and is shared by
 * every caller.
 */
package com.dalbenex.eltatec.utils

import android.content.Context
import android.os.SystemClock
import com.igexin.sdk.PushManager
import com.dalbenex.eltatec.data.local.LocalData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object GetuiPushHelper {
    private var pushInitialized = false
    var bindJob: Job? = null
    var boundAlias: String? = null
    var lastBindTimeMillis = 0L

    fun initializePushIfConsented(context: Context): Boolean {
        if (!LocalData().preferences.getBoolean("privacy_policy_agreed", false)) return false
        // Initialization runs at most once per process, after consent.
        if (pushInitialized) return true

        val appContext = context.applicationContext
        PushManager.getInstance().initialize(appContext)
        pushInitialized = true
        return true
    }

    fun bindAlias(scope: CoroutineScope, context: Context, username: String) {
        if (username.isBlank()) return

        val appContext = context.applicationContext
        if (!initializePushIfConsented(appContext)) return

        bindJob?.cancel()
        bindJob = scope.launch {
            val clientId = awaitClientId(appContext)
            if (clientId == null) {
                return@launch
            }

            // The key joins user name and client id, so a new client id causes a rebind even
            // though only the user name is sent.
            val alias = "$username$clientId"
            if (alias == boundAlias) return@launch

            // With the last bind at 10_000 ms and the clock at 12_000 ms, this waits 3_500 ms. On
            // the first bind the result is negative and becomes 0.
            val delayMillis = (lastBindTimeMillis + 5_500L - SystemClock.elapsedRealtime())
                .coerceAtLeast(0L)
            delay(delayMillis)
            lastBindTimeMillis = SystemClock.elapsedRealtime()
            // boundAlias is set only when the SDK reports success, so a failed bind is retried on
            // the next call.
            if (PushManager.getInstance().bindAlias(appContext, username)) {
                boundAlias = alias
            }
        }
    }

    /**
     * Polls once a second and returns null after 60 s without an id.
     */
    private suspend fun awaitClientId(context: Context): String? {
        val deadline = SystemClock.elapsedRealtime() + 60_000L
        while (true) {
            val clientId = PushManager.getInstance().getClientid(context)
            if (!clientId.isNullOrBlank()) return clientId
            if (SystemClock.elapsedRealtime() >= deadline) return null
            delay(1_000L)
        }
    }
}
