/*
 * Holds the access and refresh token strings as a pair.
 */
package com.dalbenex.eltatec.data.model

data class AuthToken(
    val access_token: String,
    val refresh_token: String
)
