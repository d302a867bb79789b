package com.dalbenex.eltatec.data.model

/**
 * Data class that captures user information for logged in users
 */
data class LoggedInUser(
    val accessToken: String

)
