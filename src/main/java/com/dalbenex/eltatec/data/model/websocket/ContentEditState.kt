/*
 * Holds one immutable, Serializable snapshot of content being edited: its text, layout, voice,
 * timing, source and series references, relation, visibility and publish flags. Every field has a
 * default, so constructing it with no arguments gives a blank state.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.DynamicLayout
import java.io.Serializable

/**
 * In the blank state, editingRoute is "undetermined", other strings are empty, numbers are zero,
 * flags are false and nullable fields are null.
 */
data class ContentEditState(
    val commentRouteLocked: Boolean = false,
    val quoteParentNodeList: List<ContentItem> = emptyList(),
    val editingRoute: String = "undetermined",
    val textContent: String? = null,
    val dynamicLayout: DynamicLayout? = null,
    val voice: PostVoice? = null,
    val h3Cell: String = "",
    val channelCode: String = "",
    val displayTime: String? = null,
    val contentTime: ContentTime? = null,
    val videoDuration: Double = 0.0,
    val contentSubtype: Int = 0,
    val sourceContentCode: String? = null,
    val sourceState: String? = null,
    val seriesTargetContentCode: String? = null,
    val relation: ContentRelationSummary? = null,
    val visibilityType: Int? = null,
    val whoCanSee: String? = null,
    val scheduledPublishTime: String? = null,
    val hasValidContent: Boolean = false,
    val publishPending: Boolean = false,
    val updateTime: String = ""
) : Serializable
