/*
 * Hands out the service's content-code-to-projection-id lookup as a bound function reference.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService

internal fun presentUnifiedContentLookup(service: UnifiedContentService): (String) -> Int = service::projectionIdForContentCode
