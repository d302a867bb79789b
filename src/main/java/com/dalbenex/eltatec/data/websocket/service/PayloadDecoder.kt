package com.dalbenex.eltatec.data.websocket.service

import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Pairs a target Type with a function that turns a JsonElement into a value.
 */
class PayloadDecoder(
    val type: Type,
    val decode: (JsonElement) -> Any?
)
