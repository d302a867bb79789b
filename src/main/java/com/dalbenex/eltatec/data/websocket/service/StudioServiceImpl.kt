/*
 * Sends every studio edit and publish action as a single websocket event through the
 * application-wide client, with retry off for all of them. Text, voice, comment and fetch requests
 * take their measured-size string from the caller, and the other requests read it from
 * getMeasuredSize. Text, voice, undo and comment requests also carry the device dpi. The three
 * publish methods share one visibility rule and differ only in the draft flag or scheduled time
 * they add. The only state is the last render measurements, which is used to skip repeated draft
 * fetches.
 */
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

    /**
     * Same as publishContent but marks the request saveAsDraft. Visibility is 2 for a non-blank
     * read code, else 1 for a blog, else 0, so a readCode of spaces with asBlog true gives 1.
     */
    override fun publishContentNow(readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean {
        val useHtml = (!readCode.isNullOrBlank())
        // A read code takes precedence over the blog flag.
        val privacy = if (useHtml) 2 else if(asBlog) 1 else 0
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentPublishRequest(
                visibilityType = privacy,
                whoCanSee = readCode,
                seriesTargetContentCode = homeTitle,
                saveAsDraft = true
            ),
            "content_publish",
            false
        )
    }

    /**
     * Leaves saveAsDraft and scheduledPublishTime at the request defaults, and homeTitle is sent
     * as the series target content code.
     */
    override fun publishContent(readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean {
        val useHtml = (!readCode.isNullOrBlank())
        val privacy = if (useHtml) 2 else if(asBlog) 1 else 0
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentPublishRequest(
                visibilityType = privacy,
                whoCanSee = readCode,
                seriesTargetContentCode = homeTitle
            ),
            "content_publish",
            false
        )
    }
    /**
     * Channel, colour, subtype, location, quote, reply and cancel requests all read the current
     * measured size themselves rather than taking it from the caller.
     */
    override fun setChannelCode(code: String): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                type = "channelCode",
                channelCode = code,
                resolutionRatio = getMeasuredSize()),
            "content_edit",
            false)
    }
    /**
     * Identical to publishContent except that tag fills scheduledPublishTime.
     */
    override fun publishContentTagged(tag: String, readCode: String?, homeTitle: String?, asBlog: Boolean): Boolean {
        val useHtml = (!readCode.isNullOrBlank())
        val privacy = if (useHtml) 2 else if(asBlog) 1 else 0
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentPublishRequest(
                visibilityType = privacy,
                whoCanSee = readCode,
                scheduledPublishTime = tag,
                seriesTargetContentCode = homeTitle),
            "content_publish",
            false)
    }

    override fun setBackgroundColors(color: String): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                type = "backgroundColors",
                textContent = color,
                resolutionRatio = getMeasuredSize()),
            "content_edit",
            false)
    }

    override fun setTextColors(fgColor: String, bgColor: String): Boolean {
        // The two colours are joined with no separator, so "#FFFFFF" and "#000000" become
        // "#FFFFFF#000000".
        val colors = "$fgColor$bgColor"
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                type = "textColors", textContent = colors,
                resolutionRatio = getMeasuredSize()),
            "content_edit",
            false)
    }

    /**
     * Text and voice edits use the caller's measuredSize, which may be null, and add the device
     * dpi as a Float.
     */
    override fun editText(text: String, measuredSize: String?): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                type = "text", textContent = text, resolutionRatio = measuredSize,
                dpi = EltaTecApplication.deviceDpi.toFloat()),
            "content_edit",
            false)
    }

    override fun editVoice(postVoice: PostVoice, measuredSize: String?): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                type = "voice",
                resolutionRatio = measuredSize,
                dpi = EltaTecApplication.deviceDpi.toFloat(),
                voice = postVoice),
            "content_edit",
            false)
    }

    /**
     * The caller's request is copied with its resolutionRatio replaced by the current measured
     * size, so any value the caller set there is dropped.
     */
    override fun editContentTime(request: ContentTimeRequest): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        request.copy(resolutionRatio = getMeasuredSize()),
        "content_edit",
        false)

    override fun setContentSubtype(subType: Int): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditRequest(
            type = "contentSubtype",
            contentSubtype = subType,
            resolutionRatio = getMeasuredSize()),
        "content_edit",
        false)

    override fun undoEdit(time: String?): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditUndoRequest(
            resolutionRatio = time,
            dpi = EltaTecApplication.deviceDpi.toFloat()),
        "content_edit_undo",
        false)

    override fun setLocation(cell: String): Boolean {
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentLocationRequest(cell, resolutionRatio = getMeasuredSize()),
            "content_edit",
            false)
    }

    override fun replyToContent(targetContentCode: String, location: String): Boolean {
        // If H3Location.normalizeCell cannot turn the location into a cell, the reply returns
        // false and nothing is sent.
        val cell = H3Location.normalizeCell(location) ?: return false
        return EltaTecApplication.webSocketClient.sendEvent(
            ContentEditRequest(
                type = "relation",
                relation = ContentRelationSummary(
                    type = "reply",
                    targetContentCode = targetContentCode),
                resolutionRatio = getMeasuredSize(),
                h3Cell = cell),
            "content_edit",
            false)
    }

    /**
     * Quote, reply and comment are all relation edits that differ only in the relation type
     * string, and only the reply attaches an H3 cell.
     */
    override fun quoteContent(targetContentCode: String): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditRequest(
            type = "relation",
            relation = ContentRelationSummary(
                type = "quote",
                targetContentCode = targetContentCode),
            resolutionRatio = getMeasuredSize()),
        "content_edit",
        false)

    override fun commentOnContent(itemCode: String, measuredSize: String?): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditRequest(
            type = "relation",
            relation = ContentRelationSummary(
                type = "public_comment",
                targetContentCode = itemCode),
            resolutionRatio = measuredSize,
            dpi = EltaTecApplication.deviceDpi.toFloat()),
        "content_edit",
        false)

    /**
     * Fetches the current draft with no change check, and updateRenderMeasurements goes through
     * here.
     */
    override fun getContentEdit(measuredSize: String?): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        GetContentEditRequest(measuredSize),
        "get_content_edit",
        false)

    /**
     * Holds the last size passed to updateRenderMeasurements. It starts null, so a first call with
     * null returns false without fetching.
     */
    private var renderMeasurements: String? = null

    /**
     * Fetches the draft again, rendered for [measuredSize], only when the measurements changed
     * since the last time; the reply to the fetch comes back through the same edit handling.
     */
    override fun updateRenderMeasurements(measuredSize: String?): Boolean {
        // For example, calls with "1080x1920", "1080x1920", then "720x1280" fetch, skip with
        // false, then fetch again. The field is updated before sending, so a failed send still
        // suppresses the next identical call.
        if (measuredSize == renderMeasurements) return false
        renderMeasurements = measuredSize
        return getContentEdit(measuredSize)
    }

    /**
     * Cancels the current draft edit with its own event name.
     */
    override fun cancelEdit(): Boolean = EltaTecApplication.webSocketClient.sendEvent(
        ContentEditCancelRequest(resolutionRatio = getMeasuredSize()),
        "content_edit_cancel",
        false)
}
