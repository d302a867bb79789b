/*
 * A TypeToken subclass giving Gson the HomeNotificationsResponse type at runtime.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.HomeNotificationsResponse

class HomeNotificationsResponseTypeToken : TypeToken<HomeNotificationsResponse>()
