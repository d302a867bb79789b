/*
 * Gives Gson the ContentCodeMutationResponse type through a reusable TypeToken subclass for
 * parsing replies.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.ContentCodeMutationResponse

class ContentCodeMutationTypeToken : TypeToken<ContentCodeMutationResponse>()
