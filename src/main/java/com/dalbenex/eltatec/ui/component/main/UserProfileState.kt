/*
 * Keeps one user's profile in a form the UI can edit and observe, and converts between it and the
 * User model. Only nickname, self intro, avatar URL and tags are observable: each sits in a
 * Compose state holder made once at construction, and the like-named property reads and writes
 * through it. The other fields are plain constructor properties; groupRole and the three disable
 * flags can be reassigned, but those writes notify no composable. fromUser builds an instance from
 * a User, and toUser builds a fresh User from the current values, so edits reach a User only when
 * toUser is called.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.mutableStateOf
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.PublicPublishDay
import com.dalbenex.eltatec.data.model.SnsLink
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.Tag

/**
 * Observable state for a user profile. Nickname, self intro, avatar and tags are backed by MutableState
 * so the UI updates when they change.
 */
class UserProfileState(
    val id: Int = 0,
    val userCode: String = "",
    val username: String = "",
    nickname: String = "",
    selfIntro: String = "",
    avatarImageUrl: String = "",
    val phoneNumber: String = "",
    val notification: Int = 0,
    val admin: Int = 0,
    val mode: Int = 0,
    val influence: Int = 0,
    val plusChange: Int = 0,
    val commentSum: Int = 0,
    val publishedSquareCount: Int = 0,
    val draftSquareCount: Int = 0,
    val publishedPlanetCheckinCount: Int = 0,
    val draftPlanetCheckinCount: Int = 0,
    val contactGroup: Int = 0,
    val channels: List<Channel> = emptyList(),
    val incomingNotificationMode: Int = 0,
    val outgoingNotificationMode: Int = 0,
    val belongsToWhichSelfCreatedGroup: Int = 0,
    val belongsToWhichFriendCreatedGroup: Int = 0,
    var groupRole: String = "",
    var disableVideo: Int = 0,
    var disableAudio: Int = 0,
    var disableNotification: Int = 0,
    val registrationComplete: Int = 0,
    userTags: List<Tag> = emptyList(),
    val personalEncyclopedia: List<UserEncyclopediaItem>? = null,
    val publicPublishDays: List<PublicPublishDay>? = null,
    val sns: List<SnsLink> = emptyList()
) {
    /**
     * These initializers see the constructor parameter, not the like-named property below, so each
     * state starts from the passed-in value; the parameters themselves are not stored, which
     * leaves these holders as the only copy.
     */
    val nicknameState = mutableStateOf(nickname)
    val selfIntroState = mutableStateOf(selfIntro)
    val avatarImageUrlState = mutableStateOf(avatarImageUrl)
    /**
     * toList takes a snapshot, so changes made to a caller's mutable list after construction do
     * not appear here.
     */
    val userTagsState = mutableStateOf(userTags.toList())

    /**
     * Delegating to the holder means a read inside composition subscribes to it and a write of a
     * different value triggers recomposition; under mutableStateOf's default structural equality,
     * assigning an equal string is not a change.
     */
    var nickname: String
        get() = nicknameState.value
        set(value) { nicknameState.value = value }
    var selfIntro: String
        get() = selfIntroState.value
        set(value) { selfIntroState.value = value }
    var avatarImageUrl: String
        get() = avatarImageUrlState.value
        set(value) { avatarImageUrlState.value = value }
    /**
     * The setter stores the given list as it is, without the copy the constructor makes; because
     * equality is structural, assigning a list equal to the current one does not notify readers.
     */
    var userTags: List<Tag>
        get() = userTagsState.value
        set(value) { userTagsState.value = value }

    /**
     * Reads through the state-backed getters, so the User reflects edits made since construction;
     * admin, the disable flags and registrationComplete go to User's is-prefixed parameters, and
     * lists are handed over as the same references.
     */
    fun toUser(): User = User(
        id = id,
        userCode = userCode,
        username = username,
        nickname = nickname,
        avatarImageUrl = avatarImageUrl,
        selfIntro = selfIntro,
        phoneNumber = phoneNumber,
        notification = notification,
        isAdmin = admin,
        mode = mode,
        influence = influence,
        plusChange = plusChange,
        commentSum = commentSum,
        publishedSquareCount = publishedSquareCount,
        draftSquareCount = draftSquareCount,
        publishedPlanetCheckinCount = publishedPlanetCheckinCount,
        draftPlanetCheckinCount = draftPlanetCheckinCount,
        contactGroup = contactGroup,
        channels = channels,
        incomingNotificationMode = incomingNotificationMode,
        outgoingNotificationMode = outgoingNotificationMode,
        belongsToWhichSelfCreatedGroup = belongsToWhichSelfCreatedGroup,
        belongsToWhichFriendCreatedGroup = belongsToWhichFriendCreatedGroup,
        groupRole = groupRole,
        isDisableVideo = disableVideo,
        isDisableAudio = disableAudio,
        isDisableNotification = disableNotification,
        isRegistrationComplete = registrationComplete,
        userTags = userTags,
        personalEncyclopedia = personalEncyclopedia,
        publicPublishDays = publicPublishDays,
        sns = sns
    )

    companion object {
        // Maps User's is-prefixed fields back onto the shorter names; each call creates new state
        // holders, so two instances built from the same User share no observable state.
        fun fromUser(user: User): UserProfileState = UserProfileState(
            id = user.id,
            userCode = user.userCode,
            username = user.username,
            nickname = user.nickname,
            avatarImageUrl = user.avatarImageUrl,
            selfIntro = user.selfIntro,
            phoneNumber = user.phoneNumber,
            notification = user.notification,
            admin = user.isAdmin,
            mode = user.mode,
            influence = user.influence,
            plusChange = user.plusChange,
            commentSum = user.commentSum,
            publishedSquareCount = user.publishedSquareCount,
            draftSquareCount = user.draftSquareCount,
            publishedPlanetCheckinCount = user.publishedPlanetCheckinCount,
            draftPlanetCheckinCount = user.draftPlanetCheckinCount,
            contactGroup = user.contactGroup,
            channels = user.channels,
            incomingNotificationMode = user.incomingNotificationMode,
            outgoingNotificationMode = user.outgoingNotificationMode,
            belongsToWhichSelfCreatedGroup = user.belongsToWhichSelfCreatedGroup,
            belongsToWhichFriendCreatedGroup = user.belongsToWhichFriendCreatedGroup,
            groupRole = user.groupRole,
            disableVideo = user.isDisableVideo,
            disableAudio = user.isDisableAudio,
            disableNotification = user.isDisableNotification,
            registrationComplete = user.isRegistrationComplete,
            userTags = user.userTags,
            personalEncyclopedia = user.personalEncyclopedia,
            publicPublishDays = user.publicPublishDays,
            sns = user.sns
        )
    }
}
