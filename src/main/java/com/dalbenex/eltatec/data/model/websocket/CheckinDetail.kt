package com.dalbenex.eltatec.data.model.websocket

import com.dalbenex.eltatec.data.model.User
import java.io.Serializable

/**
 * 打卡详情数据模型
 *
 * 用于表示单个打卡的信息,包括打卡代码、用户信息、语音、
 * H3 单元格与系列打卡信息.
 *
 * @property voice 关联的语音
 * @property checkinCode 打卡代码
 * @property contentTime 时间字段
 * @property userCode 用户标识
 * @property nickname 用户昵称
 * @property avatarImageUrl 用户头像地址
 * @property textContent 文本字段
 * @property h3Cell H3 单元格
 * @property h3DisplayCell 用于展示的 H3 单元格
 * @property score 打卡得分
 * @property selfWindowPlus 用户自身的 plus 值
 * @property plusRemaining 用户剩余 plus 次数
 * @property canDelete 当前用户是否可以删除该打卡
 * @property publishTime 发表时间
 * @property checkinType 打卡类型
 * @property parentCheckinCode 父打卡代码-系列打卡关联
 * @property participantCount 系列打卡参与人数
 * @property isUserParticipant 用户是否已参与此系列打卡
 * @property participants 系列打卡参与人列表
 * @property createTime 记录创建时间
 * @property updateTime 记录更新时间
 * @property seriesCheckinList 系列打卡列表
 */
data class CheckinDetail(
    val voice: PostVoice? = null,
    val checkinCode: String = "",
    val contentTime: ContentTime? = null,
    val userCode: String = "",
    val nickname: String = "",
    val avatarImageUrl: String = "",
    val textContent: String? = null,
    val h3Cell: String = "",
    val h3DisplayCell: String = "",
    val score: Int = 0,
    val selfWindowPlus: Int = 0,
    val plusRemaining: Int = 0,
    val canDelete: Int = 0,
    val publishTime: String? = null,
    val checkinType: Int = 0,
    val parentCheckinCode: String? = null,
    val participantCount: Int = 0,
    val isUserParticipant: Boolean = false,
    val participants: List<CheckinParticipant> = emptyList(),
    val createTime: String = "",
    val updateTime: String = "",
    val seriesCheckinList: List<CheckinSeriesEntry>? = null,
) : Serializable {

    /**
     * Builds a User for the check-in's author from only the three author fields. Any other User
     * parameters keep their own defaults, and no check-in data is carried over.
     */
    fun toUser(): User {
        // Values are passed through unchanged, so a detail without author data gives a User with
        // an empty code, nickname and avatar.
        return User(userCode = userCode, nickname = nickname, avatarImageUrl = avatarImageUrl)
    }
}
