/*
 * Wraps the content service's projection-id lookup as a plain (String) -> Int function, passing
 * each content code straight through.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService

internal class ApplyPublicationProjectionIdFunction(
    private val service: UnifiedContentService,
) : (String) -> Int {
    override fun invoke(contentCode: String): Int = service.projectionIdForContentCode(contentCode)
}
