package com.dalbenex.eltatec.data.model

import java.io.Serializable

/**
 * 频道实体
 */
data class Channel(
    val id: Int = 0,
    val userCode: String = "",
    val channelCode: String = "",
    val channelName: String = "",
    val channelIntro: String? = null,
    val score: Int = 0,
    val isPrivate: Int = 0,
    val squareId: Int = 0,
    val plus: Int = 0,
    val superPlus: Int = 0,
    val influence: Int = 0,
    val creationCount: Int? = null,
    val squareCreationCount: Int? = null,
    val planetCreationCount: Int? = null,
    val squareInfluence: Int? = null,
    val planetInfluence: Int? = null,
    val ownerNickname: String? = null,
    val interestScore: Double? = null,
    val postList: List<Square> = emptyList()
) : Serializable
