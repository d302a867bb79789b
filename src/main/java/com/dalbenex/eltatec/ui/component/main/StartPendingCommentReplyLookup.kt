/*
 * Returns the service's projectionIdForContentCode as a bound function for resolving content
 * codes.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService

internal fun startPendingCommentReplyLookup(service: UnifiedContentService): (String) -> Int = service::projectionIdForContentCode
