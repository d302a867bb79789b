package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.DynamicLayout
import java.io.Serializable

/**
 * ContentItem - 콘텐츠 아이템
 */
data class ContentItem(
    // === 基本信息 ===
    val contentCode: String = "",
    val userCode: String = "",
    val nickname: String = "",
    val avatarImageUrl: String = "",

    val channelCode: String = "",
    val channelName: String = "",
    val channelOwnerUserCode: String = "",
    val channelInterestScore: Double = 1.0,
    val canDelete: Int = 0,
    val canPass: Int = 0,
    val relationId: Long? = null,
    val relationType: String? = null,
    val relationState: String? = null,

    // === 内容信息 ===
    val bodyType: String = "text",
    val promotedFromBodyType: String? = null,
    val textContent: String = "",
    val dynamicLayout: DynamicLayout? = null,
    val voice: PostVoice? = null,
    val videoDuration: Double = 0.0,

    // === 地理信息 ===
    val h3Cell: String = "",
    val h3DisplayCell: String = "",

    // === 状态 ===
    val nativeSurfaces: List<String> = emptyList(),
    val status: Int = 0,
    val visibilityType: Int = 1,
    val whoCanSee: String? = null,
    val contentSubtype: Int = 0,
    val isSeen: Boolean = false,
    val selfWindowPlus: Int = 0,
    val selfLifetimePlus: Int = 0,
    val selfCommentLifetimePlus: Int = 0,
    val plusRemaining: Int = 0,
    val isUserParticipant: Boolean = false,
    val participants: List<ContentParticipant> = emptyList(),
    val stats: ContentStats = ContentStats(),

    // === 系列信息 ===
    val series: ContentSeries? = null,

    val squareCommentList: List<ContentItem> = emptyList(),
    val pagingSquareCommentList: List<PagingContentResponse> = emptyList(),
    val pertainToTextContent: ContentItem? = null,
    val quoteParentNodeList: List<ContentItem> = emptyList(),
    val squareParentNodeList: List<ContentItem> = emptyList(),

    // === 时间戳 ===
    val publishTime: String? = null,
    val scheduledPublishTime: String? = null,
    val displayTime: String? = null,
    val contentTime: ContentTime? = null,
    val createTime: String = "",
    val updateTime: String = ""
) : Serializable {

    /**
     * 不属于任何渠道的评论：relationType 为 "public_comment"，或 channelCode 为空白。
     */
    val isChannelLessComment: Boolean
        get() = (relationType == "public_comment") || channelCode.isBlank()
}
