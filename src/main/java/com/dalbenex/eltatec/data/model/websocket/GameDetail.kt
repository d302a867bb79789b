package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

/**
 * 游戏详情
 */
data class GameDetail(
    val activity: ChapterActivity? = null,
    val results: List<ChapterActivityResult>? = null,
    val activeInstanceId: String = "",
    val session: GameSession = GameSession(),
    val game: GameCatalogDetail = GameCatalogDetail(),
    val status: String = "",
    val currentChapter: ChapterDetail? = null,
    val completedSteps: List<StepDetail>? = null,
    val chapterCompleted: ChapterCompletedInfo? = null,
    val trajectoryLocations: List<SessionLocationDetail>? = null,
    val teams: List<GameSession> = emptyList()
) : Serializable
