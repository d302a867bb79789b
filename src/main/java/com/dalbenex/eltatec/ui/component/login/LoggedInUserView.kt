/*
 * Holds the access token shown for a signed-in user.
 */
package com.dalbenex.eltatec.ui.component.login

data class LoggedInUserView(
    val accessToken: String
)
