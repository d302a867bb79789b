/*
 * Gives Square and ContentItem the same delete and moderation checks, based on integer permission
 * flags equal to 1.
 */
package com.dalbenex.eltatec.data.model

import com.dalbenex.eltatec.data.model.websocket.ContentItem

fun Square.canRequestUnifiedDelete(): Boolean = canDelete == 1

/**
 * Moderation also needs a non-null relationId.
 */
fun Square.canRequestUnifiedModeration(): Boolean = canPass == 1 && relationId != null

fun ContentItem.canRequestUnifiedDelete(): Boolean = canDelete == 1

fun ContentItem.canRequestUnifiedModeration(): Boolean = canPass == 1 && relationId != null
