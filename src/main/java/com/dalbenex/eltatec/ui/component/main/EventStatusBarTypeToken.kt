/*
 * Gives Gson the EventStatusBarResponse type through a reusable TypeToken subclass.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EventStatusBarResponse

class EventStatusBarTypeToken : TypeToken<EventStatusBarResponse>()
