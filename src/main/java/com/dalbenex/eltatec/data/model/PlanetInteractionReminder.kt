/*
 * Groups one reminder's user, optional content code, interaction kind and content reference.
 */
package com.dalbenex.eltatec.data.model

data class PlanetInteractionReminder(
    val user: User,
    val contentCode: String?,
    val type: PlanetInteractionType,
    val contentReference: UnifiedContentReferenceState
)
