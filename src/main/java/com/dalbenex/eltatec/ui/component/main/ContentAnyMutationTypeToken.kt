/*
 * Subclassing TypeToken keeps the full generic type ContentMutationResponse<Any> for Gson
 * deserialization.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.ContentMutationResponse

class ContentAnyMutationTypeToken : TypeToken<ContentMutationResponse<Any>>()
