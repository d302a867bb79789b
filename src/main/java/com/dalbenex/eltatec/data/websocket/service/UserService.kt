package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.UpdateUserEncyclopediaRequest

/**
 * User service interface for managing user-related WebSocket events.
 */
interface UserService {

    /**
     * Update user information.
     */
    fun updateUserInfo(user: User)
    /**
     * Search for contacts by code.
     */
    fun searchContactList(code: String): Boolean

    /**
     * Delete user encyclopedia item.
     */
    fun deleteUserEncyclopedia(id: Int)

    /**
     * Create user encyclopedia item.
     */
    fun createUserEncyclopedia(
        title: String
    )

    /**
     * Update user encyclopedia item.
     */
    fun updateUserEncyclopedia(
        request: UpdateUserEncyclopediaRequest
    )

    /**
     * Get User's contact list.
     */
    fun getContactList()

    /**
     * Get User's guides.
     */
    fun getGuides()

    /**
     * Get User's info.
     */
    fun getUserInfo()
}
