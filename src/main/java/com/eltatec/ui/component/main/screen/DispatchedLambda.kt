/*
 * Bundles many small screen callbacks into one callable class: each instance captures a receiver,
 * an argument and an integer kind, and invoke casts the two captured values to the types that kind
 * expects before running its branch. Some kinds return a computed value, such as a filtered list,
 * a date, a pair or a triple, while the rest return Unit. A receiver or argument that does not
 * match its kind fails with a ClassCastException when invoked, not when constructed. No state is
 * kept between calls; every effect lands on the captured objects such as view models, Compose
 * state or launchers.
 */
package com.eltatec.ui.component.main.screen

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.Density

import com.google.gson.JsonElement
import com.mapbox.geojson.Point
import com.mapbox.maps.dsl.cameraOptions
import com.mapbox.maps.extension.compose.animation.viewport.MapViewportState
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary
import com.dalbenex.eltatec.data.model.websocket.PlanetActionInputs
import com.dalbenex.eltatec.data.model.websocket.PlanetActionRequest
import com.dalbenex.eltatec.data.model.websocket.PlanetActionResponse
import com.dalbenex.eltatec.data.model.websocket.PlanetBottomContent
import com.dalbenex.eltatec.data.model.websocket.RealtimeActivityItem
import com.dalbenex.eltatec.data.model.websocket.StepDetail
import com.dalbenex.eltatec.data.model.websocket.TimelineResponse
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.location.AppLocationState
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelections
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.main.PlanetBottomState
import com.dalbenex.eltatec.ui.component.main.PlanetGameDetailTarget
import com.dalbenex.eltatec.ui.component.main.PlanetLocationSampler
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.PlanetPrivacyLevel
import com.dalbenex.eltatec.utils.performHaptic
import com.dalbenex.eltatec.ui.component.main.openPlanetGameDetail
import com.dalbenex.eltatec.ui.component.main.isTicketCurrent
import com.dalbenex.eltatec.ui.component.main.canRunPlanetAction
import com.dalbenex.eltatec.ui.component.main.handlePendingActionResponse
import com.dalbenex.eltatec.ui.component.main.screen.scrollToolkitToEnd

import java.time.LocalDate
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Runs one of several screen callbacks, chosen by [kind], on the captured [receiver] and [argument]. */
class DispatchedLambda(
    val receiver: Any?,
    val argument: Any?,
    val kind: Int,
) : () -> Any? {
    /**
     * Kinds 0 to 28 each pick a branch; any other value, negatives included, falls through to the
     * else branch that collapses the language menu.
     */
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Kind 0 returns the participants that asked to be removed and are no longer on
            // screen. For example, with visible keys {A, B} and participants A (removal
            // requested), C (removal requested) and D (not requested), only C is returned.
            @Suppress("UNCHECKED_CAST")
            (receiver as LazyGridState).layoutInfo.visibleItemsInfo
                .map { it.key }
                .toSet()
                .let { visibleKeys ->
                    (argument as SnapshotStateList<AnimatedEventParticipant>)
                        .filter { it.removalRequestedState.value && it.user.userCode !in visibleKeys }
                }
        }
        // Kind 1 starts the scroll in a new coroutine and returns Unit at once, without waiting
        // for the scroll to finish.
        1 -> (receiver as CoroutineScope).launch {
            scrollToolkitToEnd(argument as ScrollState)
        }.let { Unit }
        // Kind 2 overwrites the density stored on the measurer in place.
        2 -> (receiver as SquarePostMeasurer).apply { density = argument as Density }.let { Unit }
        // Kind 3 returns whatever the view-model check reports for the given media selection.
        3 -> (receiver as MainViewModel).isTicketCurrent(
            argument as MediaSelections.Ticket,
        )
        // Kind 4 opens the channel, passing false as its second parameter.
        4 -> (receiver as MainViewModel).openChannel(
            argument as Channel,
            false,
        )
        // Kinds 5, 6, 9, 11 and 15 simply pass the argument to the captured single-argument
        // function.
        5 -> @Suppress("UNCHECKED_CAST") (receiver as (String) -> Unit)(
            argument as String,
        )
        6 -> @Suppress("UNCHECKED_CAST") (receiver as (StepDetail) -> Unit)(
            argument as StepDetail,
        )
        // Kind 7 prunes the loader's deferred map to the URLs in the argument set. With keys {a,
        // b, c} and set {b}, the entries for a and c are removed and their deferred work is
        // cancelled.
        7 -> (receiver as ExperienceRiveLoader).let { loader ->
            val urls = argument as Set<String>
            // Stale keys are first copied into a list, so the map is not changed while its key set
            // is being iterated.
            val stale = loader.deferredByUrl.keys.filter { url: String -> url !in urls }
            // remove returns null for a key that is already gone, and the safe call then skips the
            // cancel.
            stale.forEach { url: String -> loader.deferredByUrl.remove(url)?.cancel() }
        }
        8 -> (receiver as MainViewModel).let { model ->
            val user = argument as User
            // Kind 8 closes overlays and the menu and sets the selected user before navigating, so
            // the storyline route opens with the selection already in place.
            model.dismissOverlays()
            model.setMenuExpanded(false)
            model.setSelectedUser(user)
            model.navigateTo("storyline_screen")
        }
        9 -> @Suppress("UNCHECKED_CAST") (receiver as (PlanetPrivacyLevel) -> Unit)(
            argument as PlanetPrivacyLevel,
        )
        10 -> {
            val response = receiver as TimelineResponse
            val model = argument as MainViewModel
            // Kind 10 turns the response's primary action into one navigation call. A null action,
            // or a thread action with a blank code, does nothing.
            when (val action = response.primaryActionOf()) {
                is TimelinePrimaryAction.Conversation -> model.openConversation(action.userCode)
                is TimelinePrimaryAction.Content -> model.openContent(action.code)
                is TimelinePrimaryAction.Search -> model.openSearch(action.code)
                is TimelinePrimaryAction.Thread ->
                    action.code.takeIf { it.isNotBlank() }?.let {
                        model.navigate(NavigationDestination.ContentThread(it))
                    }
                is TimelinePrimaryAction.Route ->
                    model.navigate(NavigationDestination.RoutePlayback(action.sessionId))
                null -> Unit
            }.let { Unit }
        }
        11 -> @Suppress("UNCHECKED_CAST") (receiver as (RealtimeActivityItem) -> Unit)(
            argument as RealtimeActivityItem,
        )
        12 -> {
            @Suppress("UNCHECKED_CAST")
            val launcher = receiver as ManagedActivityResultLauncher<Array<String>, *>
            // The launch happens only while the permission is not yet granted; otherwise the
            // branch does nothing.
            val hasAndroidPermission = (argument as State<Boolean>).value
            if (!hasAndroidPermission) {
                launcher.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ),
                )
            }
            // Kind 12 always returns Unit, whether or not the permission request was launched.
            Unit
        }
        // Kind 13 picks the sound from the playing state before toggling, so the sound matches the
        // change that follows.
        13 -> (receiver as Context).let { context ->
            (argument as MediaPlayerManager).let { manager ->
                SemanticInterfaceSounds.play(
                    context,
                    if (manager.isPlaying) InterfaceSoundCue.ToggleOff else InterfaceSoundCue.ToggleOn,
                )
                // The playing flag is read again here. Playing media plays ToggleOff and pauses;
                // otherwise ToggleOn plays and it resumes.
                if (manager.isPlaying) manager.pause() else manager.unpause()
            }
        }
        14 -> {
            val locationManager = receiver as AppLocationManager
            val context = argument as Context
            // Kind 14 opens this app's details settings page when location services are on, and
            // otherwise opens the system location settings.
            val intent = if (locationManager.state.value.isLocationServiceEnabled) {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", context.packageName, null),
                )
            } else {
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            }
            context.startActivity(intent)
        }
        15 -> @Suppress("UNCHECKED_CAST") (receiver as (NearbyUserSummary) -> Unit)(
            argument as NearbyUserSummary,
        )
        // Kind 16 clears the given boolean state and flips wiki editing, so two calls in a row
        // restore the original mode.
        16 -> (receiver as PersonalPageState).let { state ->
            (argument as MutableState<Boolean>).value = false
            state.wikiEditing = !state.wikiEditing
        }
        // Kind 17, unlike kind 16, always leaves wiki editing off and plays the ToggleOff cue.
        17 -> (receiver as Context).let { context ->
            (argument as PersonalPageState).let { state ->
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.ToggleOff)
                state.wikiEditing = false
            }
        }
        // Kind 18 replaces any pending paragraph edit with an Add edit that targets this
        // paragraph's id.
        18 -> (receiver as UserEncyclopediaItem).let { paragraph ->
            (argument as MutableState<WikiParagraphEdit?>).value = WikiParagraphEdit.Add(paragraph.id)
        }
        19 -> (receiver as PlanetViewModel).let { model ->
            val content = argument as PlanetBottomContent
            // Kind 19 does nothing if the bottom content has changed since the callback captured
            // it, or if a planet action cannot run right now.
            if (model.planetBottom.content != content || !model.canRunPlanetAction()) {
                Unit
            } else {
                // With no action on the current content, return@let leaves the branch with Unit.
                val pendingAction = model.planetBottom.content?.action ?: return@let
                // Only two action types are handled; any other type string is ignored.
                when (pendingAction.type) {
                    "open_session_detail" -> model.setPendingPlanetBottomDetail(
                        PlanetGameDetailTarget(
                            pendingAction.payload["eventCode"]?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty(),
                            pendingAction.payload["sessionId"]?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty(),
                        ),
                    )
                    "planet_action" -> {
                        // A null input list counts as empty, and an empty list sends default
                        // inputs.
                        val requiredInputs = pendingAction.inputs.orEmpty()
                        val now = System.currentTimeMillis()
                        val inputs = if (requiredInputs.isEmpty()) {
                            PlanetActionInputs()
                        } else {
                            // A location is sampled only when location or ts is required. If no
                            // latest location is known, return@let abandons the action before any
                            // pending state is stored or any request is sent.
                            val location = if (
                                "location" in requiredInputs || "ts" in requiredInputs
                            ) {
                                model.latestLocation()?.let {
                                    PlanetLocationSampler.sampleLocation(it, now)
                                } ?: return@let
                            } else {
                                null
                            }
                            // Each field is filled only when it is required. For example, required
                            // ["ts", "seq"] with sequence 4 gives a null location, the sampled ts
                            // and seq 5, and the model's sequence stays at 5 whether or not the
                            // send succeeds.
                            PlanetActionInputs(
                                location = location?.first
                                    ?.takeIf { "location" in requiredInputs },
                                ts = location?.second?.takeIf { "ts" in requiredInputs },
                                seq = if ("seq" in requiredInputs) ++model.planetLocation.sequence else null,
                            )
                        }
                        // A fresh random id links the server's reply to this pending action.
                        val requestId = UUID.randomUUID().toString()
                        // The pending action is stored before sending, so a reply or the local
                        // failure below can match it by request id.
                        model.planetBottom.pendingAction = PlanetBottomState.PendingAction(
                            requestId,
                            pendingAction.opensDetailAfterSuccess,
                            pendingAction.opensDynamicLayoutAfterSuccess,
                        )
                        val sent = EltaTecApplication.webSocketClient.sendRequest(
                            "planet_action",
                            false,
                            requestId,
                            PlanetActionRequest(pendingAction.actionId, inputs),
                        )
                        if (!sent) {
                            // A failed send is passed to the same response handler as a server
                            // reply, as an unsuccessful "network_unavailable" result with the same
                            // request id.
                            model.handlePendingActionResponse(
                                PlanetActionResponse(false, "network_unavailable"),
                                requestId,
                            )
                        } else {
                            // The Select cue plays only after the request was handed off
                            // successfully.
                            SemanticInterfaceSounds.play(EltaTecApplication.context, InterfaceSoundCue.Select)
                        }
                    }
                    else -> Unit
                }
            }
        }
        20 -> (receiver as Context).let { context ->
            val currentDate = (argument as State<() -> LocalDate>).value
            performHaptic(context, FcHapticFeedback.Impact)
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Tick)
            // Kind 20 returns the date computed after the haptic and tick feedback have been
            // triggered.
            currentDate()
        }
        21 -> (receiver as LazyListState).let { listState ->
            val scrollState = argument as PlanetDatePickerScrollState
            // Kind 21 returns the list layout, whether a scroll is in progress and whether
            // generation is active, all read together in one call.
            Triple(
                listState.layoutInfo,
                listState.isScrollInProgress,
                scrollState.isGenerationActive(),
            )
        }
        // Kind 22 opens the game detail for the given string.
        22 -> (receiver as PlanetViewModel).openPlanetGameDetail(
            argument as String,
        )
        23 -> (receiver as MapViewportState).let { mapState ->
            (argument as State<AppLocationState>).value.displayLocation?.let { location ->
                mapState.easeTo(
                    cameraOptions {
                        // Point.fromLngLat takes longitude first, then latitude.
                        center(Point.fromLngLat(location.longitude, location.latitude))
                    },
                    MapAnimationOptions.Builder().duration(550L).build(),
                )
            }
            Unit
        }
        24 -> (receiver as FloatState).let { alpha ->
            (argument as PlanetSpotlightController).let { spotlight ->
                alpha.floatValue to spotlight.selectionRevision
            }
        }
        25 -> (receiver as MainViewModel).let { model ->
            val activity = argument as MainActivity
            // Kind 25 clears the model's session before the activity signs out and resets.
            model.clearSession()
            activity.signOutAndResetSession()
        }

        26 -> @Suppress("UNCHECKED_CAST") (receiver as ManagedActivityResultLauncher<Array<String>, *>).let { launcher ->
            val showRequest = argument as MutableState<Boolean>
            // Kind 26 always sets the request flag. The background location request itself is
            // launched only on Android 10 (API 29) and later, where that permission exists.
            showRequest.value = true
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                launcher.launch(arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            }
        }
        27 -> @Suppress("UNCHECKED_CAST") (receiver as ManagedActivityResultLauncher<Array<String>, *>).let { launcher ->
            val context = argument as Context
            // Kind 27 requests the notification permission at runtime on API 33 and later; older
            // versions open this app's notification settings page instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                launcher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
            } else {
                // runCatching swallows any failure to start the settings activity, so the branch
                // then does nothing.
                runCatching {
                    context.startActivity(
                        Intent().apply {
                            action = "android.settings.APP_NOTIFICATION_SETTINGS"
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                            putExtra("app_uid", context.applicationInfo.uid)
                            // FLAG_ACTIVITY_NEW_TASK lets the settings page start from a context
                            // that is not an activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        },
                    )
                }
            }
        }
        // Kind 28 runs the receiver first and the argument second, returning the second one's
        // Unit.
        28 -> (receiver as () -> Unit).let { first ->
            first()
            (argument as () -> Unit)()
        }
        else -> (receiver as MutableState<Boolean>).let { expanded ->
            (argument as MutableIntState).let { selectedLocale ->
                expanded.value = false
                // The else branch collapses the menu and sets the selected locale index to -1.
                selectedLocale.intValue = -1
            }
        }
    }
}
