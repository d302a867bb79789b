/*
 * Holds one user's profile, contact, intimacy and publishing data as a single Serializable value.
 * Every property has a default of zero, an empty string, an empty list, false or null, so an
 * instance can be built from any subset of named arguments and the rest keep those defaults.
 */
package com.dalbenex.eltatec.data.model

import com.dalbenex.eltatec.data.model.websocket.Tag
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import java.io.Serializable

/**
 * As a data class, equals, hashCode and copy cover every constructor property, so changing a var
 * such as nickname or totalIntimacy changes the hash; avoid that while the object is a hash key.
 * Channel, Tag and the other nested types must also be Serializable, or serializing a User throws
 * NotSerializableException. personalEncyclopedia and publicPublishDays default to null rather than
 * an empty list, so check them before use.
 */
data class User(
    val id: Int = 0,
    val userCode: String = "",
    val username: String = "",
    var nickname: String = "",
    var avatarImageUrl: String = "",
    var selfIntro: String = "",
    val phoneNumber: String = "",
    val notification: Int = 0,
    val isAdmin: Int = 0,
    val mode: Int = 0,
    val influence: Int = 0,
    val plusChange : Int = 0,
    val commentSum :Int = 0,
    val publishedSquareCount: Int = 0,  // 已发空间
    val draftSquareCount: Int = 0,      // 未发空间
    val publishedPlanetCheckinCount: Int = 0,  // 已打卡 Planet
    val draftPlanetCheckinCount: Int = 0,      // 未打卡 Planet
    val contactGroup: Int = 0,
    val channels: List<Channel> = emptyList(),
    val incomingNotificationMode: Int = 0,
    val outgoingNotificationMode: Int = 0,
    val belongsToWhichSelfCreatedGroup: Int = 0,
    val belongsToWhichFriendCreatedGroup: Int = 0,
    val blockedByContact: Boolean = false,
    val isRobot: Boolean = false,
    val robotAcceptsMessages: Boolean = false,
    var groupRole: String = "",
    var isDisableVideo: Int = 0,
    var isDisableAudio: Int = 0,
    var isDisableNotification: Int = 0,
    val isRegistrationComplete: Int = 0,
    var userTags:List<Tag> = emptyList(),
    var influenceRecords: List<InfluenceRecord> = emptyList() ,
    var timeline: List<TimelineResponse> = emptyList() ,
    var timelineScoreChanges:List<TimelineScoreChange> = emptyList(),

    // 亲密度（可修改）
    var autoIntimacy: Double = 0.0,
    var manualIntimacy: Double = 0.0,
    var totalIntimacy: Double = 0.0,
    val lastInteractTime: String? = null,
    val contactCreateTime: String? = null,
    val treeSpecies: String? = null,
    val treeLean: Double? = null,

    // 个人百科
    val personalEncyclopedia: List<UserEncyclopediaItem>? = null,

    // 公开发布
    val publicPublishDays: List<PublicPublishDay>? = null,
    val sns: List<SnsLink> = emptyList(),
    val creationCount: Int? = null
) : Serializable
