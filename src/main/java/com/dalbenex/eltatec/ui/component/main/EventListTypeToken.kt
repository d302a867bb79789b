/*
 * Keeps the generic List<EventResponse> type at runtime for Gson parsing.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EventResponse

class EventListTypeToken : TypeToken<List<EventResponse>>()
