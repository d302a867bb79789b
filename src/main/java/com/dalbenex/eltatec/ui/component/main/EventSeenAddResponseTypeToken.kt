/*
 * Gives Gson the EventSeenAddResponse type through a TypeToken subclass.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EventSeenAddResponse

class EventSeenAddResponseTypeToken : TypeToken<EventSeenAddResponse>()
