package com.eltatec.ui.component.main.screen

import android.content.Context
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import com.dalbenex.eltatec.utils.WebSocketClient
import java.util.UUID

// Pieces of the live event menu in EventDetailView: close the group's event, open the event panel.

/** Group messages over the app's WebSocket. */
class StompManager(private val client: WebSocketClient) {
    /** Tells the group that its event is closed; no reply is awaited. */
    fun sendClearMsg(group: UserGroupResponse) {
        client.sendRequest("clear_event", false, UUID.randomUUID().toString(), mapOf("groupCode" to group.groupCode))
    }
}

internal val MainViewModel.stompManager: StompManager
    get() = StompManager(webSocketClient)

/** Puts [group] in place of the held group with the same code. */
internal fun MainViewModel.updateGroupItem(group: UserGroupResponse) {
    val index = userGroups.indexOfFirst { it.groupCode == group.groupCode }
    if (index >= 0) userGroups[index] = group
}

/** The time a group shows when it has no event. */
internal fun getNoDataDateString(): String = "--:--:--"

/** Activity panels the map's menus open. */
enum class PanelToOpen(val page: ActivityPanelPage) {
    EventEdit(ActivityPanelPage.Create),
}

internal fun Context.navigateActivityPanel(activity: MainActivity, panel: PanelToOpen) {
    activity.mainViewModel.navigateActivityPanel(panel.page)
}
