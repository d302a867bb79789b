/*
 * Drives the logged-in app against the backend's shared state to check token refresh, socket
 * reconnection and teardown, the move of old preferences into the store, and the per-user business
 * cache. Each test starts from the login and connection helpers it inherits. It then edits
 * backend.state under its lock to cause a server-side condition, and waits on the socket client or
 * LocalData for the outcome.
 */
package com.dalbenex.eltatec

import android.content.Context
import com.dalbenex.eltatec.data.ResultState
import com.dalbenex.eltatec.data.local.BusinessDataCache
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.model.User
import com.eltatec.ui.component.main.screen.ContactAction
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataJobsTest : BehindGate() {
    /**
     * A getter, not a stored value, so each read follows the current login's repository and its
     * data store; tokens read through it are always the latest.
     */
    private val local get() = login.loginRepository.localData
    private val client get() = EltaTecApplication.webSocketClient

    @Test
    fun rejectedTokensAreRefreshedAndAnUnavailableAccountSignsOut() {
        val peer = Peer()
        logIn()
        disconnect() // off the socket, the app asks over REST
        // Looked up before any token changes; later in the test the same record is given a
        // deletion time.
        val user = backend.state.users.getValue(backend.state.phoneToUser.getValue(phone))
        // REST: the server no longer knows the token; it is refreshed once and the call retried.
        val first = local.accessToken
        // Removed under the lock the state shares with the server threads; the next REST call then
        // meets an unknown token and must refresh.
        synchronized(backend.state.lock) { backend.state.accessTokens.remove(first) }
        val got = runBlocking { main.repository.getUser(peer.userCode).first() }
        assertTrue(got.toString(), got is ResultState.Success)
        val second = local.accessToken
        assertNotEquals(first, second)
        // The socket handshake answered 401 is retried with a refreshed token.
        synchronized(backend.state.lock) { backend.state.accessTokens.remove(second) }
        connect()
        assertNotEquals(second, local.accessToken)
        // The socket must carry the token the store now holds, not the one the server rejected.
        assertEquals(local.accessToken, client.socketToken)
        // 403 (the account's deletion took effect) stops the socket and signs out.
        synchronized(backend.state.lock) { user.deletionTime = "2000-01-01 00:00:00" }
        // Cancelling forces a reconnect, whose handshake now meets the deleted account and is
        // answered 403.
        client.activeSocket!!.cancel()
        await("signed out", 20) { local.accessToken.isBlank() } // MainActivity's signOutAndResetSession
        // Signing out also disables the client, so no further reconnect is scheduled.
        assertFalse(client.enabled)
        peer.close()
    }

    @Test
    fun settingsOfAnOldInstallMoveIntoTheEncryptedStore() {
        val legacy = activity.getSharedPreferences("task", Context.MODE_PRIVATE)
        local.preferences.edit().remove("pref_migrated_to_encrypted_v1").commit() // as before the encrypted store
        legacy.edit().putString("refreshToken", "rt-old").putInt("launches", 3).commit()
        // A new LocalData runs the move when it is built, because the marker preference was
        // removed above.
        val store = LocalData()
        assertEquals("rt-old", store.refreshToken)
        assertEquals(3, store.preferences.getInt("launches", 0))
        // The legacy file is emptied, and the refresh token must not show up as a plain key in
        // task_secure; it is only readable through the store.
        assertTrue(legacy.all.isEmpty())
        assertFalse(activity.getSharedPreferences("task_secure", Context.MODE_PRIVATE).all.containsKey("refreshToken"))
    }

    @Test
    fun aDroppedSocketReconnectsAfterItsBackoff() {
        logInAndConnect()
        val before = client.connectionId
        client.activeSocket!!.cancel()
        // The first attempt is counted at once but its start is delayed: a second later the client
        // is still down, and within 20 it is back.
        await("a reconnect scheduled") { client.reconnectAttempts == 1 }
        settle(1000)
        assertFalse("reconnected before the backoff", client.isConnected)
        await("reconnected", 20) { client.isConnected }
        // A successful connection resets the attempt counter to 0.
        assertEquals(0, client.reconnectAttempts)
        // connectionId grows with each connection, so a larger value proves a new socket rather
        // than the old one.
        assertTrue(client.connectionId > before)
    }

    @Test
    fun theSameUserConnectingAgainStopsThisSocketForGood() {
        logInAndConnect()
        // A second socket with the same bearer token makes the server replace the session. The app
        // must then show the replaced ribbon and stop reconnecting for good.
        val other = OkHttpClient().newWebSocket(Request.Builder().url(backend.baseUrl.replaceFirst("http", "ws") + "ws")
            .header("Authorization", "bearer ${local.accessToken}").build(), object : WebSocketListener() {})
        await("session replaced") { main.ribbonAlert == activity.getString(R.string.session_replaced) }
        assertFalse(client.enabled)
        assertFalse(client.isConnected)
        other.close(1000, null)
    }

    @Test
    fun signingOutEndsTheSessionOnTheServer() {
        logInAndConnect()
        activity.signOutAndResetSession()
        // The server, told of the sign-out, closes the socket; the local token and the observed
        // user's code are cleared as well.
        await("the server closed the socket") { !client.isConnected }
        assertTrue(local.accessToken.isBlank())
        assertEquals("", activity.mainViewModel.observableUser.userCode)
    }

    @Test
    fun theBusinessCacheKeepsASnapshotPerUser() {
        val peer = Peer()
        logInAndConnect()
        // Adding the peer as a contact gives the cache user-specific contacts to store.
        main.negotiateContact(ContactAction.ADD, User(userCode = peer.userCode))
        val dir = activity.filesDir.resolve("business_cache")
        // Read as after a restart: a new cache on the same directory.
        fun snapshot(owner: String? = null) = BusinessDataCache(dir).let { cache ->
            owner?.let(cache::activate)
            runBlocking { cache.loadActiveSnapshot(cache.currentSession()) }
        }
        await("contacts cached") { snapshot()?.contacts?.any { it.userCode == peer.userCode } == true }
        assertEquals(main.userState.value.userCode, snapshot()!!.ownerUserCode)
        // The peer never logged in on this directory, so activating its user code finds no
        // snapshot.
        assertNull(snapshot(peer.userCode))
        peer.close()
    }
}
