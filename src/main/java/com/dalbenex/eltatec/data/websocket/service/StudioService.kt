/*
 * Declares the studio's draft-editing and publishing operations, each returning a Boolean from its
 * send. In the implementation shown, most edits go out as content_edit events and publishing goes
 * out as content_publish. Undo, cancel and fetch use their own events. updateRenderMeasurements
 * fetches again only when the size string changes.
 */
package com.dalbenex.eltatec.data.websocket.service

import com.dalbenex.eltatec.data.model.websocket.ContentTimeRequest
import com.dalbenex.eltatec.data.model.websocket.PostVoice

interface StudioService {
    fun publishContent(readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean
    fun publishContentNow(readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean
    /**
     * The tag is sent as the scheduled publish time.
     */
    fun publishContentTagged(tag: String, readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean
    fun setBackgroundColors(color: String): Boolean
    fun setTextColors(fgColor: String, bgColor: String): Boolean
    fun editText(text: String, measuredSize: String?): Boolean
    fun editVoice(postVoice: PostVoice, measuredSize: String?): Boolean
    fun editContentTime(request: ContentTimeRequest): Boolean
    fun setContentSubtype(subType: Int): Boolean
    fun undoEdit(time: String?): Boolean
    fun setLocation(cell: String): Boolean
    fun setChannelCode(code: String): Boolean
    fun quoteContent(targetContentCode: String): Boolean
    fun replyToContent(targetContentCode: String, location: String): Boolean
    fun commentOnContent(itemCode: String, measuredSize: String?): Boolean
    fun getContentEdit(measuredSize: String?): Boolean
    fun updateRenderMeasurements(measuredSize: String?): Boolean
    fun cancelEdit(): Boolean
}
