/*
 * Captures the generic List<FcEventSummary> type, which erasure would hide, for Gson.
 */
package com.dalbenex.eltatec.ui.component.main

import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.data.model.websocket.FcEventSummary

class FcEventSummaryListTypeToken : TypeToken<List<FcEventSummary>>()
