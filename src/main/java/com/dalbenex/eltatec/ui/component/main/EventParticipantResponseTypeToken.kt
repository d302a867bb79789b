/*
 * A TypeToken subclass giving Gson the EventParticipantResponse type at runtime.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse

class EventParticipantResponseTypeToken : TypeToken<EventParticipantResponse>()
