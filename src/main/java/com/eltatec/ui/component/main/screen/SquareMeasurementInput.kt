/*
 * Pairs one content item with the width it is measured at.
 */
package com.eltatec.ui.component.main.screen

import com.dalbenex.eltatec.data.model.websocket.ContentItem

data class SquareMeasurementInput(
    val content: ContentItem,
    val width: Float
)
