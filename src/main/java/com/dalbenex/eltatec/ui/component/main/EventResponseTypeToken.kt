/*
 * Gives Gson the EventResponse type through a TypeToken subclass.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EventResponse

class EventResponseTypeToken : TypeToken<EventResponse>()
