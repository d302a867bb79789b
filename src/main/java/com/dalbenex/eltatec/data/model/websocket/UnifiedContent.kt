/*
 * Turns content items into checkin details, squares and paged square grids. The checkin projection
 * keeps voice only when bodyType is "voice". Its publishTime prefers displayTime, then
 * scheduledPublishTime, then publishTime. It projects series members recursively. The square
 * projection passes one caller-supplied id function down through every nested comment, parent and
 * pertained item, so all of them get ids from the same mapping. The paging projection reuses the
 * square projection for each grid cell.
 */
package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.User

/**
 * Holds exactly the two body type strings "text" and "voice". Membership checks on this set
 * compare exact, case-sensitive strings.
 */
val PlanetPostBodyTypes: Set<String> =
    setOf("text", "voice")

/**
 * 内容（[ContentItem]）→ 打卡展示形态。
 */
fun ContentItem.toCheckinProjection(): CheckinDetail = CheckinDetail(
    voice = voice?.takeIf { bodyType == "voice" },
    checkinCode = contentCode,
    contentTime = contentTime,
    userCode = userCode,
    nickname = nickname,
    avatarImageUrl = avatarImageUrl,
    textContent = textContent,
    h3Cell = h3Cell,
    h3DisplayCell = h3DisplayCell,
    score = stats.plus,
    selfWindowPlus = selfWindowPlus,
    plusRemaining = plusRemaining,
    canDelete = canDelete,
    publishTime = displayTime ?: scheduledPublishTime ?: publishTime,
    checkinType = contentSubtype,
    participantCount = stats.participantCount,
    isUserParticipant = isUserParticipant,
    participants = participants.map { p ->
        CheckinParticipant(
            userCode = p.userCode,
            nickname = p.nickname,
            avatarImageUrl = p.avatarImageUrl,
            joinTime = p.joinTime
        )
    },
    createTime = createTime,
    updateTime = updateTime,
    seriesCheckinList = series?.members?.map { m ->
        CheckinSeriesEntry(sequence = m.sequence, checkin = m.content.toCheckinProjection())
    }
)

/**
 * Builds the Int id by calling projectionId on contentCode, and reuses it for every nested
 * projection. A relationType of "public_comment" swaps in the comment counters. For example,
 * commentPlus 3 and plus 10 yield plus 3. A null scheduledPublishTime becomes an empty
 * timingRelease. createTime prefers publishTime.
 */
fun ContentItem.toSquareProjection(
    projectionId: (String) -> Int
): Square = Square(
    id = projectionId(contentCode),
    contentCode = contentCode,
    userCode = userCode,
    channelCode = channelCode,
    textContent = textContent,
    isPublic = visibilityType,
    whoCanSee = whoCanSee,
    plus = if (relationType == "public_comment") stats.commentPlus else stats.plus,
    selfPlus = if (relationType == "public_comment") selfCommentLifetimePlus else selfWindowPlus,
    superPlus = if (relationType == "public_comment") stats.commentSuperPlus else stats.superPlus,
    sysUserDto = User(userCode = userCode, nickname = nickname, avatarImageUrl = avatarImageUrl),
    timingRelease = scheduledPublishTime ?: "",
    createTime = publishTime ?: createTime,
    displayTime = displayTime,
    contentTime = contentTime,
    dynamicLayout = dynamicLayout,
    canDelete = canDelete,
    canPass = canPass,
    channelInterestScore = channelInterestScore,
    delFlag = status,
    h3Cell = h3Cell,
    h3DisplayCell = h3DisplayCell,
    plusRemaining = plusRemaining,
    relationId = relationId,
    relationType = relationType,
    relationState = relationState,
    contentSubtype = contentSubtype,
    isUserParticipant = isUserParticipant,
    bodyType = bodyType,
    squareCommentList = squareCommentList.map { it.toSquareProjection(projectionId) },
    pagingSquareCommentList = pagingSquareCommentList.map { it.toSquareProjection(projectionId) },
    pertainToTextContent = pertainToTextContent?.toSquareProjection(projectionId),
    quoteParentNodeList = quoteParentNodeList.map { it.toSquareProjection(projectionId) },
    squareParentNodeList = squareParentNodeList.map { it.toSquareProjection(projectionId) }
)

/**
 * Maps grid entries in order, projecting each squareContent with the given id function. Position,
 * size, height, pageLength and pageGridRatio are copied unchanged.
 */
fun PagingContentResponse.toSquareProjection(
    projectionId: (String) -> Int
): PagingSquareResponse = PagingSquareResponse(
    gridContentList = gridContentList.map { g ->
        GridContentResponse(
            squareContent = g.squareContent.toSquareProjection(projectionId),
            gridPosition = g.gridPosition,
            gridSize = g.gridSize,
            height = g.height,
            pageLength = g.pageLength
        )
    },
    pageGridRatio = pageGridRatio
)
