/*
 * Holds an access token, possibly null, and whether it is temporarily unavailable.
 */
package com.dalbenex.eltatec.data.remote

data class AccessTokenResolution(
    val token: String?,
    val temporarilyUnavailable: Boolean
)
