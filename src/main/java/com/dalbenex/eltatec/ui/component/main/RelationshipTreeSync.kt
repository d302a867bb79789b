/*
 * Keeps a contact's relationship tree (species and lean) in sync with the server using optimistic
 * updates, and runs the timed farewell sequence on the storyline screen. setRelationshipTree
 * changes contactItems and addUser at once, sends set_relationship_tree and stores a
 * PendingRelationshipTree under its request id. handleSetRelationshipTreeResponse later removes
 * that record and either merges the server's values or restores the previous ones through
 * revertPendingRelationshipTree. The farewell state in relationshipFarewell moves from CAPTURING
 * to SNAPPING to RELEASING and then to finishRelationshipFarewell, and each step is checked again
 * after its delay.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.lifecycle.viewModelScope
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.SetRelationshipTreeRequest
import com.dalbenex.eltatec.data.model.websocket.SetRelationshipTreeResponse
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipFarewellPhase
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun MainViewModel.handleSetRelationshipTreeResponse(
    response: SetRelationshipTreeResponse,
    requestId: String?
) {
    // A null requestId, or an id already answered, leaves pendingTree null. A failure then reverts
    // nothing and shows no message, and a success depends on the response's contactUserCode.
    val pendingTree = requestId?.let {
        PendingRelationshipTrees.trees.remove( it )
    }
    if (pendingTree?.fromDevice == true) {
        // Drop the answered user code from the trees stored on the device
        DeviceRelationshipTrees.retainPendingTrees( DeviceRelationshipTrees.loadPendingTrees().keys - pendingTree.userCode )
    }

    if (!response.success) {
        revertPendingRelationshipTree( pendingTree )
        return
    }

    // If neither the response nor the pending record gives a user code, there is no contact to
    // update and the response is ignored.
    val userCode = response.contactUserCode ?: pendingTree?.userCode ?: return
    // Null fields in the response keep the value already shown, which is usually the optimistic
    // one.
    updateContactUser( userCode ) {
        user ->
        user.copy(
            treeSpecies = response.treeSpecies ?: user.treeSpecies,
            treeLean = response.treeLean ?: user.treeLean
        )
    }
}

internal fun MainViewModel.continueRelationshipFarewell() {
    val farewell = relationshipFarewell
        ?.takeIf { it.phase == RelationshipFarewellPhase.CAPTURING }
        ?: return
    viewModelScope.launch {
        relationshipFarewell = farewell.copy( phase = RelationshipFarewellPhase.SNAPPING )
        delay( FcMotion.mediumMovementDurationMillis.toLong() )
        val currentFarewell = relationshipFarewell
        // While waiting, the farewell may have been cleared or replaced, or the user may have left
        // the storyline or switched contact; in any of these cases the sequence stops.
        if (currentFarewell == null || currentFarewell.id != farewell.id || !isContactOnStoryline( farewell.userCode )) {
            return@launch
        }
        relationshipFarewell = farewell.copy( phase = RelationshipFarewellPhase.RELEASING )
        delay( FcMotion.smallMovementDurationMillis.toLong() )
        val nextFarewell = relationshipFarewell
        if (nextFarewell?.id == farewell.id && isContactOnStoryline( farewell.userCode )) {
            finishRelationshipFarewell()
        }
    }
}

internal fun MainViewModel.isContactOnStoryline(userCode: String): Boolean {
    val destination = (viewState as? ViewState.Destination)?.destination
    return destination == NavigationDestination.Storyline &&
        addUser.value.userCode == userCode
}

internal fun MainViewModel.getRelationshipFarewellPhase(userCode: String): RelationshipFarewellPhase? {
    return relationshipFarewell?.takeIf { it.userCode == userCode }?.phase
}

internal fun MainViewModel.setRelationshipTree(
    userCode: String,
    species: String?,
    lean: Double?,
    fromDevice: Boolean
) {
    // A call with neither field does nothing. Lean is clamped to -1..1, so 1.7 becomes 1.0 both
    // locally and in the request.
    if (species == null && lean == null) return
    val normalizedLean = lean?.coerceIn( -1.0, 1.0 )
    val previousUser = contactItems.find { it.userCode == userCode }
    val requestId = UUID.randomUUID().toString()
    // hasSpecies and hasLean record which fields this request touches, so a revert restores only
    // those fields and leaves the other as it is.
    val pendingTree = PendingRelationshipTree(
        userCode = userCode,
        hasSpecies = species != null,
        hasLean = normalizedLean != null,
        previousSpecies = previousUser?.treeSpecies,
        previousLean = previousUser?.treeLean,
        fromDevice = fromDevice
    )
    // Apply the change locally before the server confirms it
    updateContactUser( userCode ) {
        user ->
        user.copy(
            treeSpecies = species ?: user.treeSpecies,
            treeLean = normalizedLean ?: user.treeLean
        )
    }

    val sent = EltaTecApplication.webSocketClient.send(
        type = "set_relationship_tree",
        awaitAuthentication = false,
        requestId = requestId,
        data = SetRelationshipTreeRequest(
            contactUserCode = userCode,
            treeSpecies = species,
            treeLean = normalizedLean
        )
    )
    if (sent) {
        PendingRelationshipTrees.trees[requestId] = pendingTree
    } else {
        revertPendingRelationshipTree( pendingTree )
    }
}

internal fun MainViewModel.revertPendingRelationshipTree(pendingTree: PendingRelationshipTree?) {
    if (pendingTree == null) return
    updateContactUser( pendingTree.userCode ) {
        user ->
        user.copy(
            treeSpecies = if (pendingTree.hasSpecies) pendingTree.previousSpecies else user.treeSpecies,
            treeLean = if (pendingTree.hasLean) pendingTree.previousLean else user.treeLean
        )
    }
    showMessage( R.string.could_not_sync_tree_preference, InterfaceSoundCue.Error )
}

/**
 * Applies the same transform to the contact list entry and to the addUser value when either has
 * this user code; a user found in neither is skipped without error.
 */
private fun MainViewModel.updateContactUser(userCode: String, transform: (User) -> User) {
    val index = contactItems.indexOfFirst { it.userCode == userCode }
    if (index >= 0) {
        contactItems[index] = transform( contactItems[index] )
    }
    val addUserValue = addUser.value
    if (addUserValue.userCode == userCode) {
        updateAddUser( transform( addUserValue ) )
    }
}
