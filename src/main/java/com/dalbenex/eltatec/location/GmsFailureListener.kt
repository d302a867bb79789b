/*
 * Handles a failed Google Play services location task for a LocationSourceRunner in one of two
 * ways, chosen by the constructor used. With the subscription's LocationCallback it clears that
 * callback, if still current, inside the runner's coroutine scope. With a CancellationTokenSource it
 * releases that source and reports the failure through onGmsFailure.
 */
package com.dalbenex.eltatec.location

import com.google.android.gms.location.LocationCallback
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.OnFailureListener
import kotlinx.coroutines.launch

class GmsFailureListener private constructor(
    private val eventType: Int,
    private val runner: LocationSourceRunner,
    private val data: Any,
    private val requestId: Long,
) : OnFailureListener {

    constructor(
        runner: LocationSourceRunner,
        token: CancellationTokenSource,
        requestId: Long,
    ) : this(1, runner, token, requestId)

    constructor(
        runner: LocationSourceRunner,
        requestId: Long,
        callback: LocationCallback,
    ) : this(0, runner, callback, requestId)

    override fun onFailure(
        error: Exception,
    ) {
        when (eventType) {
            0 -> {
                val callback =
                    data as
                        LocationCallback
                runner.scope.launch {
                    if (runner.isRunActive(requestId) && runner.gmsCallback === callback) {
                        runner.gmsCallback = null
                        runner.onGmsFailure("subscription", requestId, error)
                    }
                }
            }
            else -> {
                val source =
                    data as CancellationTokenSource
                // The identity check clears the field only if it still holds this request's token,
                // so a newer request's source is kept.
                if (runner.currentRequestSource === source) {
                    runner.currentRequestSource = null
                }
                runner.onGmsFailure("current", requestId, error)
            }
        }
    }
}
