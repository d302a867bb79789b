/*
 * Changes a contact between circle and blocklist with a websocket request, which is settled by
 * whichever comes first: the server's response or a 15-second timeout. Both paths remove the
 * pending entry for the request id from PendingContactCategories, so the later path finds nothing
 * and does nothing. The generation stored with the entry lets either path ignore a change made
 * under an older page state. changingContact is cleared only while it still names the same user.
 */
package com.dalbenex.eltatec.ui.component.main

import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import androidx.lifecycle.viewModelScope

import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.SetContactCategoryRequest
import com.dalbenex.eltatec.data.model.websocket.SetContactCategoryResponse
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

import java.util.UUID

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Applies the server's answer to a pending contact category change. */
internal
fun MainViewModel.handleSetContactCategoryResponse(
    response: SetContactCategoryResponse,
    requestId: String?,
) {
    if (!response.success) {
        // The entry is removed before the rollback, so the timeout coroutine later finds no entry
        // and shows no second error toast.
        val rollback = requestId?.let { id -> PendingContactCategories.categories.remove(id) }
        if (rollback != null) {
            rollbackPendingContactChange(this, rollback)
        }

        return
    }

    // A response with no id, or with an id the timeout already removed, is ignored.
    val pendingChange = requestId?.let { id -> PendingContactCategories.categories.remove(id) } ?: return
    if (pendingChange.generation != personalPages.generation) {
        return
    }
    if (personalPages.changingContact == pendingChange.userCode) {
        personalPages.changingContact = null
    }
    // The sound follows the requested category: moving to circle plays Select, moving to blocklist
    // plays Blocked.
    SemanticInterfaceSounds.play(
        EltaTecApplication.context,
        if (pendingChange.category == "circle") {
            InterfaceSoundCue.Select
        } else {
            InterfaceSoundCue.Blocked
        },
    )
}

/** Sends an online category mutation and rolls back only when no response arrives. */
internal
fun MainViewModel.requestContactCategoryChange(
    contact: User,
) {
    val model = this
    val state = model.personalPages
    // Only one change runs at a time, because a request is refused while changingContact is set;
    // the user's own code is also refused.
    if (contact.userCode.isBlank() ||
        contact.userCode == model.observableUser.userCode ||
        state.changingContact != null
    ) {
        return
    }
    if (!model.isConnected()) {
        model.showToast(R.string.server_disconnected)

        return
    }

    // The target toggles: a user in blocked moves to circle, and anyone else moves to blocklist.
    val targetCategory =
        if (contact.userCode in state.blocked) {
            "circle"
        } else {
            "blocklist"
        }
    // Blocking needs the user to be found through findUser first, but unblocking does not.
    if (targetCategory == "blocklist" && model.findUser(contact.userCode) == null) {
        model.showToast(R.string.personal_add_profile_load_failed)

        return
    }
    val requestId = UUID.randomUUID().toString()
    val requestSent =
        EltaTecApplication.webSocketClient.sendRequest(
            "set_contact_category",
            false,
            requestId,
            SetContactCategoryRequest(contact.userCode, targetCategory),
        )
    if (!requestSent) {
        model.showToast(R.string.server_disconnected)

        return
    }

    val pendingChange =
        PendingContactCategory(
            userCode = contact.userCode,
            category = targetCategory,
            generation = state.generation,
        )
    // The entry is stored and changingContact is set only after the send succeeds, so a failed
    // send leaves no pending state to roll back.
    PendingContactCategories.categories[requestId] = pendingChange
    state.changingContact = contact.userCode
    model.viewModelScope.launch {
        // If no response arrives within 15 seconds, the entry is still here and gets rolled back.
        delay(15_000L)
        val timedOutChange = PendingContactCategories.categories.remove(requestId)
        if (timedOutChange != null) {
            rollbackPendingContactChange(model, timedOutChange)
        }
    }
}

/** Drops stale optimistic target state without disturbing a newer category generation. */
internal fun rollbackPendingContactChange(
    model: MainViewModel,
    pendingChange: PendingContactCategory,
) {
    // A change from an older generation is dropped without a toast.
    if (pendingChange.generation != model.personalPages.generation) {
        return
    }
    if (model.personalPages.changingContact == pendingChange.userCode) {
        model.personalPages.changingContact = null
    }

    model.showToastWithCue(
        R.string.personal_contact_change_failed,
        InterfaceSoundCue.Error,
    )
}

/** Where the farewell with [userCode] stands, if one runs. */
internal fun farewellPhaseOf(model: MainViewModel, userCode: String): RelationshipFarewellPhase? =
    model.getRelationshipFarewellPhase(userCode)

/** The section is closed on this user's page before its delete is requested. */
internal fun PersonalPageState.deleteWikiSection(userCode: String, model: MainViewModel, section: UserEncyclopediaItem) {
    wikiOpenSections.remove(userCode)
    model.userService.deleteUserEncyclopedia(section.id)
}
