/*
 * Waits delayMillis only if positive, then runs processPendingNotification.
 */
package com.dalbenex.eltatec.ui.component.main

import kotlinx.coroutines.delay

private suspend fun MainActivity.runPendingNotificationProcessing(delayMillis: Long) {
    if (delayMillis > 0L) { delay(delayMillis)}
    processPendingNotification()
}
