/*
 * Gives Gson the EventParticipantResponse type through a reusable TypeToken subclass for parsing.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EventParticipantResponse

class EventParticipantTypeToken : TypeToken<EventParticipantResponse>()
