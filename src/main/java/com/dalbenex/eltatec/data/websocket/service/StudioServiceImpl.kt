package com.dalbenex.eltatec.data.websocket.service

import com.eltatec.ui.component.main.screen.getMeasuredSize
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.websocket.ContentEditCancelRequest
import com.dalbenex.eltatec.data.model.websocket.ContentEditRequest
import com.dalbenex.eltatec.data.model.websocket.ContentEditUndoRequest
import com.dalbenex.eltatec.data.model.websocket.ContentLocationRequest
import com.dalbenex.eltatec.data.model.websocket.ContentPublishRequest
import com.dalbenex.eltatec.data.model.websocket.ContentRelationSummary
import com.dalbenex.eltatec.data.model.websocket.ContentTimeRequest
import com.dalbenex.eltatec.data.model.websocket.GetContentEditRequest
import com.dalbenex.eltatec.data.model.websocket.PostVoice
import com.dalbenex.eltatec.utils.H3Location
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StudioServiceImpl @Inject constructor() : StudioService {

    override fun publishContentNow(readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean {
        val useHtml = (!readCode.isNullOrBlank())
        // A read code takes precedence over the blog flag.
        val privacy = if (useHtml) 2 else if(asBlog) 1 else 0
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentPublishRequest(
                privacy = privacy,
                readCode = readCode,
                homeTitle = homeTitle,
                immediate = true
            ),
            "content_publish",
            false
        )
    }

    override fun publishContent(readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean {
        val useHtml = (!readCode.isNullOrBlank())
        val privacy = if (useHtml) 2 else if(asBlog) 1 else 0
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentPublishRequest(
                privacy = privacy,
                readCode = readCode,
                homeTitle = homeTitle
            ),
            "content_publish",
            false
        )
    }
    override fun setChannelCode(code: String): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                op = "channelCode",
                channelCode = code,
                measuredSize = getMeasuredSize()),
            "content_edit",
            false)
    }
    override fun publishContentTagged(tag: String, readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean {
        val useHtml = (!readCode.isNullOrBlank())
        val privacy = if (useHtml) 2 else if(asBlog) 1 else 0
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentPublishRequest(
                privacy = privacy,
                readCode = readCode,
                tag = tag,
                homeTitle = homeTitle),
            "content_publish",
            false)
    }

    override fun setBackgroundColors(color: String): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                op = "backgroundColors",
                str = color,
                measuredSize = getMeasuredSize()),
            "content_edit",
            false)
    }

    override fun setTextColors(fgColor: String, bgColor: String): Boolean {
        val colors = "$fgColor$bgColor"
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                op = "textColors", str = colors,
                measuredSize = getMeasuredSize()),
            "content_edit",
            false)
    }

    override fun editText(text: String, measuredSize: String?): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                op = "text", str = text, measuredSize = measuredSize,
                dpi = EltaTecApplication.deviceDpi),
            "content_edit",
            false)
    }

    override fun editVoice(postVoice: PostVoice, measuredSize: String?): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                op = "voice",
                measuredSize = measuredSize,
                dpi = EltaTecApplication.deviceDpi,
                postVoice = postVoice),
            "content_edit",
            false)
    }

    override fun editContentTime(request: ContentTimeRequest): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        request.copy(measuredSize = getMeasuredSize()),
        "content_edit",
        false)

    override fun setContentSubtype(subType: Int): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditRequest(
            op = "contentSubtype",
            subType = subType,
            measuredSize = getMeasuredSize()),
        "content_edit",
        false)

    override fun undoEdit(time: String?): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditUndoRequest(
            time = time,
            dpi = EltaTecApplication.deviceDpi),
        "content_edit_undo",
        false)

    override fun setLocation(cell: String): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentLocationRequest(cell, size = getMeasuredSize()),
            "content_edit",
            false)
    }

    override fun replyToContent(targetContentCode: String, location: String): Boolean {
        val cell = H3Location.instance.normalizeCell(location) ?: return false
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                op = "relation",
                relation = ContentRelationSummary(
                    type = "reply",
                    contentCode = targetContentCode),
                measuredSize = getMeasuredSize(),
                contentCode = cell),
            "content_edit",
            false)
    }

    override fun quoteContent(targetContentCode: String): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditRequest(
            op = "relation",
            relation = ContentRelationSummary(
                type = "quote",
                contentCode = targetContentCode),
            measuredSize = getMeasuredSize()),
        "content_edit",
        false)

    override fun commentOnContent(itemCode: String, measuredSize: String?): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditRequest(
            op = "relation",
            relation = ContentRelationSummary(
                type = "public_comment",
                contentCode = itemCode),
            measuredSize = measuredSize,
            dpi = EltaTecApplication.deviceDpi),
        "content_edit",
        false)

    override fun getContentEdit(contentCode: String?): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        GetContentEditRequest(contentCode),
        "get_content_edit",
        false)

    override fun cancelEdit(): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditCancelRequest(measuredSize = getMeasuredSize()),
        "content_edit_cancel",
        false)
}
