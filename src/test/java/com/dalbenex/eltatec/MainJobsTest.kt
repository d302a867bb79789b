package com.dalbenex.eltatec

import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.main.addUserTag
import com.dalbenex.eltatec.ui.component.main.removeUserTag
import com.dalbenex.eltatec.ui.component.main.requestContactCategoryChange
import com.eltatec.ui.component.main.screen.ContactAction
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class MainJobsTest : BehindGate() {
    @Test
    fun onlineModeRequestedBoundAndStopped() {
        val peer = Peer()
        logInAndConnect()
        await("online mode connected") { main.onlineModeManager.state.value.isConnected }
        main.bindOnlineDevice(3, peer.userCode)
        await("requesting") { main.onlineModeState.value.isRequesting }
        val requestId = peer.next("online_mode_binding_state").getAsJsonObject("payload")
            .getAsJsonArray("incomingRequests").single().asJsonObject.get("requestId").asString
        peer.send("online_mode_binding_decide", JsonObject().apply {
            addProperty("requestId", requestId); addProperty("decision", "accept")
        })
        await("bound") { main.onlineModeState.value.binding?.peerUserCode == peer.userCode }
        assertFalse(main.onlineModeState.value.isRequesting)

        main.exitOnlineMode()
        await("stopped") { main.onlineModeState.value.binding == null }
        assertEquals("unbound", main.onlineModeManager.state.value.changeReason)
        var peerSide: JsonObject
        do peerSide = peer.next("online_mode_binding_state").getAsJsonObject("payload")
        while (peerSide.get("bindingStatus").asString == "bound")
        assertEquals("unbound", peerSide.get("changeReason").asString)
        assertTrue(backend.state.bindings.values.none { peer.userCode in it.toList() })
        peer.close()
    }

    @Test
    fun aContactIsBlockedAndUnblockedAndARefusedChangeRollsBack() {
        val peer = Peer()
        logInAndConnect()
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        await("contact") { main.findUser(peer.userCode) != null }
        val contact = main.findUser(peer.userCode)!!
        val mine = backend.state.users.getValue(main.userState.value.userCode).contacts

        main.requestContactCategoryChange(contact)
        await("blocked") { peer.userCode in main.personalPages.blocked && main.personalPages.changingContact == null }
        assertEquals("blocklist", mine.getValue(peer.userCode).category)
        main.requestContactCategoryChange(contact)
        await("unblocked") { peer.userCode !in main.personalPages.blocked && main.personalPages.changingContact == null }
        assertEquals("circle", mine.getValue(peer.userCode).category)

        synchronized(backend.state.lock) { backend.state.users.remove(peer.userCode) } // the account is gone
        main.requestContactCategoryChange(contact)
        assertEquals(peer.userCode, main.personalPages.changingContact)
        await("rolled back") { main.personalPages.changingContact == null }
        assertEquals(activity.getString(R.string.personal_contact_change_failed), ShadowToast.getTextOfLatestToast())
        assertFalse(peer.userCode in main.personalPages.blocked)
        peer.close()
    }

    @Test
    fun publicTagsAreAddedAndRemoved() {
        logInAndConnect()
        val me = backend.state.users.getValue(main.userState.value.userCode)
        main.addUserTag(" hiking ")
        await("tag saved") { me.userTags.any { it.asJsonObject.get("title")?.asString == "hiking" } }
        val tag = main.observableUser.userTags.single()
        assertEquals("hiking", tag.title)
        main.removeUserTag(tag)
        await("tag removed") { me.userTags.size() == 0 }
        assertNull(main.observableUser.userTags.firstOrNull())
    }
}
