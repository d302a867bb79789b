package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.EltatecNotificationResponse

/**
 * Subclassing keeps EltatecNotificationResponse available to Gson as a runtime type.
 */
class EltatecNotificationResponseTypeToken : TypeToken<EltatecNotificationResponse>()
