/*
 * Applies decoded websocket events about contacts, groups, intimacy, timelines and user
 * encyclopedias to MainViewModel state. dispatchContactEvent picks a handler by event type, and
 * each handler decodes its payload by wrapping it in an Event and casting it back. The handler
 * then replaces or changes in-memory lists and queues a write to businessDataCache in
 * viewModelScope, so the cache follows memory. The contact-group handler also matches relationship
 * trees saved on the device against the server's contacts and resends only the values the server
 * lacks. A handler that throws is caught and logged by the dispatcher, so steps already applied
 * stay in place.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.google.gson.reflect.TypeToken
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.TimelineScoreChange
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.displaySorted
import com.dalbenex.eltatec.data.model.websocket.ContactGroupsPayload
import com.dalbenex.eltatec.data.model.websocket.Event
import com.dalbenex.eltatec.data.model.websocket.IntimacyStatsResponse
import com.dalbenex.eltatec.data.model.websocket.NearbyContactSearchResponse
import com.dalbenex.eltatec.data.model.websocket.SearchContactListResponse
import com.dalbenex.eltatec.data.model.websocket.SetContactCategoryResponse
import com.dalbenex.eltatec.data.model.websocket.SetRelationshipTreeResponse
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.data.model.websocket.UpdateGroupUserStatusResponse
import com.dalbenex.eltatec.data.model.websocket.UserEncyclopediaWriteResponse
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.data.model.websocket.resolveContactGroups
import com.dalbenex.eltatec.data.websocket.service.DecodedWebSocketEvent
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.LogUtil

/**
 * Returns a new list without robot users; contactItems itself is left unchanged.
 */
fun MainViewModel.filterNonRobotContacts(): List<User> {
    return contactItems.filterNot(User::isRobot)
}

private fun MainViewModel.handleContactGroups(event: DecodedWebSocketEvent) {
    val payload = Event(
        event.type,
        event.decodePayload<ContactGroupsPayload>(object : TypeToken<ContactGroupsPayload>() {}.type),
        event.requestId,
    ).payload as ContactGroupsPayload
    // A null groups list is passed on as an empty list instead of failing.
    val groups = resolveContactGroups(payload.groups ?: emptyList())
    contactSections = groups.sections
    val blockedUsers = personalPages.blocked
    // The blocked map is rebuilt from this batch alone, so users missing from it are dropped.
    // Blank codes are skipped because they would all share one key.
    blockedUsers.clear()
    groups.blocked.forEach { user ->
        if (user.userCode.isNotBlank()) {
            blockedUsers[user.userCode] = user
        }
    }
    // Keep the already known encyclopedia when the server sends none for a contact
    val preservedEncyclopedia = contactItems.associateBy(User::userCode)
    // A contact's new encyclopedia is sorted for display. If the server sends none, the one held
    // for the same userCode is kept: contact A held E, the server sends null, and A keeps E.
    val contacts = groups.contacts.map { user ->
        val encyclopedia = user.personalEncyclopedia?.displaySorted()
            ?: preservedEncyclopedia[user.userCode]?.personalEncyclopedia
        user.copy(personalEncyclopedia = encyclopedia)
    }
    // Clearing must come after preservedEncyclopedia is built at 47; clearing first would leave
    // nothing to fall back to.
    contactItems.clear()
    contactItems.addAll(contacts)
    // The cache gets the same merged list that memory holds.
    businessDataCache.launchWrite(viewModelScope) { updateContactItems(it, contacts) }
    // Only userCode and the tree fields are read from these contacts, so the raw server list
    // serves here.
    val nonRobotContacts = groups.contacts.filterNot(User::isRobot)
    val pendingTrees = DeviceRelationshipTrees.loadPendingTrees()
    // With no trees saved on the device, the reconciliation below is skipped.
    if (pendingTrees.isNotEmpty()) {
        val validUserCodes = buildSet {
            nonRobotContacts.forEach { add(it.userCode) }
        }
        // Drops saved trees for users who are no longer non-robot contacts, then reloads so the
        // loop sees only what remains.
        DeviceRelationshipTrees.retainPendingTrees(validUserCodes)
        val savedTrees = DeviceRelationshipTrees.loadPendingTrees()
        nonRobotContacts.forEach { contact ->
            val savedTree = savedTrees[contact.userCode] ?: return@forEach
            // A device-origin request already pending for this contact is left alone, so the same
            // tree is not sent twice.
            val hasInFlightRequest = PendingRelationshipTrees.trees.values.any { pending ->
                pending.fromDevice && pending.userCode == contact.userCode
            }
            if (hasInFlightRequest) return@forEach

            // Only fill in tree values the server does not know yet
            val species = savedTree.treeSpecies.takeIf { contact.treeSpecies == null }
            val lean = savedTree.treeLean.takeIf { contact.treeLean == null }
            // Example: saved species X and lean Y, server has species S and no lean, so the call
            // sends (null, Y). If the server has both values, nothing is needed and the saved
            // entry is removed.
            if (species != null || lean != null) {
                setRelationshipTree(contact.userCode, species, lean, true)
            } else {
                // The trees are reloaded here because earlier iterations may already have removed
                // entries.
                DeviceRelationshipTrees.retainPendingTrees(
                    DeviceRelationshipTrees.loadPendingTrees().keys - contact.userCode,
                )
            }
        }
    }
}

/**
 * Routes one event to its handler. Unknown types and get_guides do nothing. Any exception,
 * including a failed payload cast, is logged by message only and not rethrown.
 */
internal fun MainViewModel.dispatchContactEvent(message: DecodedWebSocketEvent, eventType: String?) {
    try {
        // Several types share one handler: both intimacy events, and all three encyclopedia write
        // events.
        when (eventType) {
            "get_contact_groups" -> handleContactGroups(message)
            "search_contact_list" -> onSearchContactList(
                Event(
                    message.type,
                    message.decodePayload<SearchContactListResponse>(object : TypeToken<SearchContactListResponse>() {}.type),
                    message.requestId,
                ).payload as SearchContactListResponse,
            )
            "get_user_group" -> handleUserGroups(message)
            "update_group_user_status" -> handleUpdateGroupUserStatus(message)
            "get_intimacy_stats" -> handleIntimacyStats(message)
            "set_manual_intimacy" -> handleIntimacyStats(message)
            "set_contact_category" -> handleSetContactCategoryResponse(
                Event(
                    message.type,
                    message.decodePayload<SetContactCategoryResponse>(object : TypeToken<SetContactCategoryResponse>() {}.type),
                    message.requestId,
                ).payload as SetContactCategoryResponse,
                message.requestId,
            )
            "create_user_encyclopedia" -> handleUserEncyclopediaWrite(message)
            "update_user_encyclopedia" -> handleUserEncyclopediaWrite(message)
            "delete_user_encyclopedia" -> handleUserEncyclopediaWrite(message)
            "set_relationship_tree" -> handleSetRelationshipTreeResponse(
                Event(
                    message.type,
                    message.decodePayload<SetRelationshipTreeResponse>(object : TypeToken<SetRelationshipTreeResponse>() {}.type),
                    message.requestId,
                ).payload as SetRelationshipTreeResponse,
                message.requestId,
            )
            "get_guides" -> {}
            "nearby_contact_search" -> onNearbyContactSearch(
                Event(
                    message.type,
                    message.decodePayload<NearbyContactSearchResponse>(object : TypeToken<NearbyContactSearchResponse>() {}.type),
                    message.requestId,
                ).payload as NearbyContactSearchResponse,
            )
            "time_line" -> handleTimeline(message)
            "time_line_score_changes" -> handleTimelineScoreChanges(message)
        }
    } catch (e: Exception) {
        LogUtil.e(e.message)
    }
}

/**
 * Applies one member's new audio, video, notification and role flags in place to every copy of the
 * group that is held. These are the matching group in userGroups and, when startChat.type is 1,
 * the chat's group, its parent and its subgroups or sibling groups.
 */
internal fun MainViewModel.handleUpdateGroupUserStatus(event: DecodedWebSocketEvent) {
    val payload = Event(
        event.type,
        event.decodePayload<UpdateGroupUserStatusResponse>(object : TypeToken<UpdateGroupUserStatusResponse>() {}.type),
        event.requestId,
    ).payload as UpdateGroupUserStatusResponse
    userGroups.forEach {
        if (it.groupCode == payload.groupCode) {
            it.users.forEach { user ->
                if (user.userCode == payload.userCode) {
                    user.isDisableAudio = payload.isDisableAudio
                    user.isDisableVideo = payload.isDisableVideo
                    user.isDisableNotification = payload.isDisableNotification
                    user.groupRole = payload.groupRole
                }
            }
        }
    }
    // The open chat's group objects are updated only when startChat.type is 1.
    if (startChat.type == 1) {
        startChat.group?.let {
            if (it.groupCode == payload.groupCode) {
                it.users.forEach { user ->
                    if (user.userCode == payload.userCode) {
                        user.isDisableAudio = payload.isDisableAudio
                        user.isDisableVideo = payload.isDisableVideo
                        user.isDisableNotification = payload.isDisableNotification
                        user.groupRole = payload.groupRole
                        // The chat's observable flags change only when the updated member is the
                        // local user, so the chat's own toggles show that user's state.
                        if (localUser.value.userCode == payload.userCode) {
                            startChat.isDisableAudio.value = payload.isDisableAudio
                            startChat.isDisableVideo.value = payload.isDisableVideo
                            startChat.isDisableNotification.value = payload.isDisableNotification
                        }
                    }
                }
            }
        }
        startChat.parentGroup?.let {
            if (it.groupCode == payload.groupCode) {
                it.users.forEach { user ->
                    if (user.userCode == payload.userCode) {
                        user.isDisableAudio = payload.isDisableAudio
                        user.isDisableVideo = payload.isDisableVideo
                        user.isDisableNotification = payload.isDisableNotification
                        user.groupRole = payload.groupRole
                    }
                }
            }
        }
        if (startChat.subgroupsAndBrotherGroup.isNotEmpty()) {
            // Null entries in subgroupsAndBrotherGroup are skipped.
            startChat.subgroupsAndBrotherGroup.filterNotNull().forEach {
                if (it.groupCode == payload.groupCode) {
                    it.users.forEach { user ->
                        if (user.userCode == payload.userCode) {
                            user.isDisableAudio = payload.isDisableAudio
                            user.isDisableVideo = payload.isDisableVideo
                            user.isDisableNotification = payload.isDisableNotification
                            user.groupRole = payload.groupRole
                        }
                    }
                }
            }
        }
    }
    // The list is copied before the cache write; the group objects inside it are shared with
    // userGroups.
    val snapshot = userGroups.toList()
    businessDataCache.launchWrite(viewModelScope, GroupUserStatusCacheWriter(this, snapshot))
}

/**
 * Failed responses are ignored, and so is an empty current user code, so no stats are applied
 * without a loaded user.
 */
internal fun MainViewModel.handleIntimacyStats(event: DecodedWebSocketEvent) {
    val payload = Event(
        event.type,
        event.decodePayload<IntimacyStatsResponse>(object : TypeToken<IntimacyStatsResponse>() {}.type),
        event.requestId,
    ).payload as IntimacyStatsResponse
    if (!payload.success) return

    val currentUserCode = currentUser.value.userCode
    if (currentUserCode.isEmpty()) return

    // A null lastInteractTime keeps the earlier value; the three intimacy figures are always
    // replaced.
    updateCurrentUser(
        currentUser.value.copy(
            autoIntimacy = payload.autoIntimacy,
            manualIntimacy = payload.manualIntimacy,
            totalIntimacy = payload.totalIntimacy,
            lastInteractTime = payload.lastInteractTime ?: currentUser.value.lastInteractTime,
        ),
    )
}

/**
 * Replaces the timeline list and plays a notification sound only for entries not seen in the
 * previous batch.
 */
internal fun MainViewModel.handleTimeline(message: DecodedWebSocketEvent) {
    val payload = Event(
        message.type,
        message.decodePayload<List<TimelineResponse>>(object : TypeToken<List<TimelineResponse>>() {}.type),
        message.requestId,
    ).payload as List<TimelineResponse>
    // The first batch after loading never makes a sound, because timelineLoaded is still false
    // when shouldNotify is read.
    val shouldNotify = timelineLoaded
    timelineLoaded = true
    val previousItems = timelineTracker.items
    val currentItems = payload.toSet()
    timelineTracker.items = currentItems
    // Notify only when an entry shows up that was not in the previous batch
    val shouldPlayNotification = shouldNotify &&
        previousItems != null &&
        currentItems.any { it !in previousItems }
    timelines.clear()
    timelines.addAll(payload)
    if (shouldPlayNotification) {
        SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Notification)
    }
    businessDataCache.launchWrite(viewModelScope, TimelinesCacheWriter(this, payload))
}

/**
 * The list of score changes is replaced as a whole, and the same payload goes to the cache.
 */
internal fun MainViewModel.handleTimelineScoreChanges(message: DecodedWebSocketEvent) {
    val payload = Event(
        message.type,
        message.decodePayload<List<TimelineScoreChange>>(object : TypeToken<List<TimelineScoreChange>>() {}.type),
        message.requestId,
    ).payload as List<TimelineScoreChange>
    timelineScoreChanges.clear()
    timelineScoreChanges.addAll(payload)
    businessDataCache.launchWrite(viewModelScope, TimelineScoreChangesCacheWriter(this, payload))
}

/**
 * Handles create, update and delete replies alike. A failure raises
 * personalPages.wikiWriteRefusals and shows the server's message, if it has one, for 2000 ms.
 */
internal fun MainViewModel.handleUserEncyclopediaWrite(message: DecodedWebSocketEvent) {
    val payload = Event(
        message.type,
        message.decodePayload<UserEncyclopediaWriteResponse>(object : TypeToken<UserEncyclopediaWriteResponse>() {}.type),
        message.requestId,
    ).payload as UserEncyclopediaWriteResponse
    if (!payload.success) {
        personalPages.wikiWriteRefusals += 1
        if (payload.message.isNotBlank()) {
            showMessage(payload.message, InterfaceSoundCue.Error, 2000L)
        }
        return
    }
    val encyclopedia = payload.personalEncyclopedia
    // A success that carries the encyclopedia updates profileUser, profileUserState,
    // observableUser and the cached profile together. A success without it asks the server for the
    // user info again.
    if (encyclopedia != null) {
        val sorted = encyclopedia.displaySorted()
        val nextProfileUser = profileUser.value.copy(personalEncyclopedia = sorted)
        profileUser.value = nextProfileUser
        profileUserState.value = nextProfileUser
        observableUser = UserProfileState.fromUser(nextProfileUser)
        businessDataCache.launchWrite(viewModelScope) { businessDataCache.updateProfile(nextProfileUser, it) }
    } else {
        EltaTecApplication.webSocketClient.getUserInfo()
    }
}

/**
 * The groups are replaced as a whole; the same payload goes to the cache, and
 * handleUpdateGroupUserStatus later changes these same objects in place.
 */
internal fun MainViewModel.handleUserGroups(message: DecodedWebSocketEvent) {
    val payload = Event(
        message.type,
        message.decodePayload<List<UserGroupResponse>>(object : TypeToken<List<UserGroupResponse>>() {}.type),
        message.requestId,
    ).payload as List<UserGroupResponse>
    userGroups.clear()
    userGroups.addAll(payload)
    businessDataCache.launchWrite(viewModelScope, GroupsCacheWriter(this, payload))
}
