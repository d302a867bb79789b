/*
 * Opens the experience activity matching a pending game session id, or drops the id once home
 * notifications carry a revision.
 */
package com.dalbenex.eltatec.ui.component.main

internal fun handlePendingGameActivity(
    mainActivity: MainActivity,
    pendingGameActivity: String?,
) {
    val sessionId = pendingGameActivity ?: return
    val activity = mainActivity.planetViewModel.experienceActivities
        .firstOrNull { it.sessionId == sessionId }
    if (activity != null) {
        mainActivity.planetViewModel.removeExperienceActivity(sessionId)
        mainActivity.mainViewModel.openExperienceActivity(sessionId)
        mainActivity.mainViewModel.pendingGameActivitySessionId = null
        return
    }
    // With no match yet, the id stays pending until notifications have a revision, so a later call
    // can retry.
    if (mainActivity.mainViewModel.homeNotifications.revision != null) {
        mainActivity.mainViewModel.pendingGameActivitySessionId = null
    }
}
