/*
 * Row model whose id keys fold expansion in buildDisplayRows, paired with its timeline.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.TimelineResponse

data class TimelinePresentationRow(val id: String, val timeline: TimelineResponse, val showLeading: Boolean)
