/*
 * Holds home notifications in a flow, together with three plain mutable fields that have no
 * synchronization of their own.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.HomeNotification
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class HomeNotificationStore {
    private val mutableItems = MutableStateFlow<List<HomeNotification>>(emptyList())
    /**
     * Exposes the mutable flow itself, so holders of items can also replace the list.
     */
    val items: MutableStateFlow<List<HomeNotification>> = mutableItems

    var connectionId: Long = -1L
    var streamId: String? = null
    var revision: Long? = null
}
