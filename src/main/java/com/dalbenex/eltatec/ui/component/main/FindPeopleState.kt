/*
 * Tracks one find-people lookup at a time. perform either uses the user passed in or fetches one
 * by code through MainViewModel, then shows that user's card, while resolving and error are
 * Compose state the UI reads. Each run captures the current generation, and reset bumps it and
 * cancels the job, so any result, error or resolving change from an older run is dropped.
 * matchesCurrentSearch is checked before launching and again after the fetch, so a lookup only
 * takes effect if the panel still shows the same search.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary
import com.dalbenex.eltatec.data.model.websocket.UserContactManagementRequest
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class FindPeopleState {
    /**
     * Incremented by every reset; a running lookup compares its captured copy against this to tell
     * whether it is still the current one.
     */
    var generation = 0L
        private set
    private var job: Job? = null
    var owner: Any? = null
    val presentation = FindPeoplePresentation()
    var selectedNearby by mutableStateOf<NearbyUserSummary?>(null)
    var resolving by mutableStateOf(false)
    var error by mutableStateOf<Int?>(null)
    /**
     * Insertion-ordered set that only clear empties; reset leaves it as it is.
     */
    val revealedNearby: MutableSet<String> = LinkedHashSet()

    fun reset() {
        generation += 1L
        job?.cancel()
        job = null
        resolving = false
        error = null
    }

    /**
     * Compares by reference identity, so an equal but distinct object does not count as the owner.
     */
    fun isOwner(owner: Any) = this.owner === owner

    fun perform(
        user: User?,
        main: MainViewModel,
        userCode: String
    ) {
        perform(user, main, userCode, false)
    }

    private fun perform(
        user: User?,
        main: MainViewModel,
        userCode: String,
        addToContacts: Boolean
    ) {
        // && binds tighter than ||, so this returns early when a lookup is already running, when
        // there is neither a code nor a user, or when the panel no longer shows this search.
        if (resolving ||
            userCode.isBlank() && user == null ||
            !matchesCurrentSearch(main, this, userCode, user)
        ) return
        // reset clears any earlier error and bumps generation, for example from 4 to 5, and this
        // run then keeps 5 as its token.
        reset()
        val requestGeneration = generation
        resolving = true
        job = main.viewModelScope.launch {
            try {
                // A passed-in user skips the fetch; otherwise the code is looked up and may come
                // back null.
                val resolvedUser = user ?: main.fetchUserByCode(userCode)
                // Rechecked after the suspending fetch: a reset, or a change of panel, selection
                // or imported card in the meantime, makes this run return silently.
                if (
                    requestGeneration != generation ||
                    !matchesCurrentSearch(main, this@FindPeopleState, userCode, user)
                ) return@launch
                // A null result counts as a failed lookup, and so does a fetched user whose code
                // differs from the requested non-blank code.
                if (
                    resolvedUser == null ||
                    userCode.isNotBlank() && resolvedUser.userCode != userCode
                ) {
                    error = R.string.app_find_people_lookup_failed
                    return@launch
                }
                if (addToContacts) {
                    // The add request is sent only when the resolved user is not the signed-in
                    // user, by code or by id, and is not already a contact.
                    if (
                        resolvedUser.userCode != main.observableUser.userCode &&
                        resolvedUser.id != main.observableUser.id &&
                        main.findContactByCode(resolvedUser.userCode) == null
                    )
                        main.sendContactRequest(
                            UserContactManagementRequest("add", userCode = resolvedUser.userCode)
                        )
                } else {
                    main.showUserCard(resolvedUser)
                }
            } catch (e: CancellationException) {
                // Cancellation is passed on and never reported as a lookup failure
                throw e
            } catch (e: Exception) {
                // A stale run reports nothing, because a newer run or a reset now owns the error
                // state.
                if (requestGeneration == generation)
                    error = R.string.app_find_people_lookup_failed
            } finally {
                // Only the current run clears resolving, so a stale run cannot turn it off while a
                // newer lookup is still in flight.
                if (requestGeneration == generation) resolving = false
            }
        }
    }

    fun clear() {
        reset()
        selectedNearby = null
        revealedNearby.clear()
        presentation.reset()
    }

    companion object {
        /**
         * True only when the front layer sign is not 1 and the page fits the request: on
         * SearchNearby the selected nearby user's code must equal userCode, on SearchID the
         * imported card's person must be the very same object as user, and any other page gives
         * false.
         */
        fun matchesCurrentSearch(
            main: MainViewModel,
            state: FindPeopleState,
            userCode: String,
            user: User?
        ): Boolean =
            main.frontLayerContentSign != 1 &&
                when (main.activityPanelPage) {
                    ActivityPanelPage.SearchNearby ->
                        state.selectedNearby?.userCode == userCode
                    ActivityPanelPage.SearchID ->
                        main.cardImport.person === user
                    else -> false
                }
    }
}
