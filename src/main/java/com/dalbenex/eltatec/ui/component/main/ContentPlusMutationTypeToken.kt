/*
 * Subclassing TypeToken keeps the nested generic type ContentMutationResponse<ContentPlusResult>
 * at runtime, so Gson can build the typed result.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.ContentMutationResponse
import com.dalbenex.eltatec.data.model.websocket.ContentPlusResult

class ContentPlusMutationTypeToken : TypeToken<ContentMutationResponse<ContentPlusResult>>()
