/*
 * Gives Gson the RequestFailed type through a TypeToken subclass.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.RequestFailed

class RequestFailedTypeToken : TypeToken<RequestFailed>()
