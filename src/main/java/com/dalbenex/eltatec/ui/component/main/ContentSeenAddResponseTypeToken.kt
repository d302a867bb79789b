/*
 * Subclasses Gson's TypeToken so ContentSeenAddResponse is available as a runtime type.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.ContentSeenAddResponse

class ContentSeenAddResponseTypeToken : TypeToken<ContentSeenAddResponse>()
