/*
 * Holds a relation id with an approve flag; neither field has a default.
 */
package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class ContentRelationModerateRequest(
    val relationId: Long,
    val approve: Boolean
) : Serializable
