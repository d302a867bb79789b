/*
 * Mutable notification settings held as plain integer codes, all zero by default.
 */
package com.dalbenex.eltatec.data.model

import java.io.Serializable

data class NotificationMode(
    var incomingNotificationMode: Int = 0,
    var outgoingNotificationMode: Int = 0,
    var belongsToWhichFriendCreatedGroup: Int = 0
) : Serializable
