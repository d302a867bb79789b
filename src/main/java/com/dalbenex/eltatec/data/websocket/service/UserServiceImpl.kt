/*
 * Sends user-related requests through the shared WebSocket client. Five methods wrap their input
 * in a request object and call sendEvent with a fixed event type string and a boolean flag, which
 * is true for all but searchContactList. Only searchContactList returns sendEvent's result to the
 * caller; the others drop it. The three getters skip request building and call dedicated client
 * methods instead.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.CreateUserEncyclopediaRequest
import com.dalbenex.eltatec.data.model.websocket.DeleteUserEncyclopediaRequest
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.SearchContactListRequest
import com.dalbenex.eltatec.data.model.websocket.UpdateUserEncyclopediaRequest
import com.dalbenex.eltatec.data.model.websocket.UpdateUserInfoRequest
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Holds no state; each call reads the shared client from EltaTecApplication at call time.
 */
@Singleton
class UserServiceImpl @Inject constructor() : UserService {

    /**
     * Update user information.
     */
    override fun updateUserInfo(user: User) {
        val webSocketClient = EltaTecApplication.webSocketClient
        // Only nickname, avatarImageUrl, selfIntro and userTags are copied from user; the Event
        // wrapper just groups type and payload, which are then passed to sendEvent as separate
        // arguments.
        val event = Event(
            type = "update_user_info",
            payload = UpdateUserInfoRequest(
                nickname = user.nickname,
                avatarImageUrl = user.avatarImageUrl,
                selfIntro = user.selfIntro,
                userTags = user.userTags
            )
        )
        // The boolean result is ignored, so a failed send is not reported to the caller.
        webSocketClient.sendEvent(event.payload, event.type, true)
    }

    /**
     * Search for contacts by code.
     */
    override fun searchContactList(code: String): Boolean =
        EltaTecApplication.webSocketClient.sendEvent(
            SearchContactListRequest(code = code),
            "search_contact_list",
            false
        )

    /**
     * Delete user encyclopedia item.
     */
    override fun deleteUserEncyclopedia(id: Int) {
        // Only the id goes into the request; no local state is changed.
        EltaTecApplication.webSocketClient.sendEvent(
            DeleteUserEncyclopediaRequest(id = id),
            "delete_user_encyclopedia",
            true
        )
    }

    /**
     * Create user encyclopedia item.
     */
    override fun createUserEncyclopedia(
        title: String
    ) {
        // content is always null here, so creation sends the title only.
        EltaTecApplication.webSocketClient.sendEvent(
            CreateUserEncyclopediaRequest(
                directory = title,
                content = null
            ),
            "create_user_encyclopedia",
            true
        )
    }

    /**
     * Update user encyclopedia item.
     */
    override fun updateUserEncyclopedia(
        request: UpdateUserEncyclopediaRequest
    ) {
        // The caller's request object is forwarded as-is, without copying or validation.
        EltaTecApplication.webSocketClient.sendEvent(
            request,
            "update_user_encyclopedia",
            true
        )
    }

    /**
     * Unlike the methods above, these getters build no request here and return nothing.
     */
    override fun getContactList() {
        EltaTecApplication.webSocketClient.getUserContactList()
    }

    override fun getGuides() {
        EltaTecApplication.webSocketClient.getGuides()
    }

    override fun getUserInfo() {
        EltaTecApplication.webSocketClient.getUserInfo()
    }
}
