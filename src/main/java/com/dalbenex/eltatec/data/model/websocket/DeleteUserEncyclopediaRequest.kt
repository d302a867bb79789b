/*
 * Serializable request carrying only the numeric id to delete.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class DeleteUserEncyclopediaRequest(
    val id: Int,
) : Serializable
