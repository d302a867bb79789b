/*
 * Gives Gson the FcEventUserStats type through a reusable TypeToken subclass.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.FcEventUserStats

class EventUserStatsTypeToken : TypeToken<FcEventUserStats>()
