/*
 * Called with the uploaded URLs. It drops blank entries, joins the rest with "&" and sends them as
 * one peer message, returning the send result; e.g. ["a", " ", "b"] sends "a&b".
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.data.model.UnifiedContentQuote

class UploadUrlsSendFunction(
    private val activity: MainActivity,
    private val chatRoomId: Int,
    private val quote: UnifiedContentQuote?,
    private val message: String,
    private val messageId: Int,
) : (List<String>) -> Boolean {

    override fun invoke(uploadedUrls: List<String>): Boolean {
        // An empty list, or one with only blank URLs, gives an empty string; takeIf turns that
        // into null, and the trailing ?: false returns false without sending.
        val sent = uploadedUrls
            .filter { url -> url.isNotBlank() }
            .joinToString("&")
            .takeIf { contentUrls -> contentUrls.isNotBlank() }
            ?.let { contentUrls ->
                activity.wsSendPeerMessage(
                    contentUrls,
                    chatRoomId,
                    1,
                    quotedUnifiedContent = quote,
                    targetCodeOverride = message,
                    isSendNotificationOverride = messageId
                )
            } ?: false
        return sent
    }
}
