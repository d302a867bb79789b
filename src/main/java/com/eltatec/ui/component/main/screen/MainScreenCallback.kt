/*
 * Dispatches one screen event to one of several handlers, chosen by kind, using four untyped slots
 * filled at construction and cast back inside the branch. Depending on kind it lands a traveling
 * card in the feed or detail view, takes a picked image for a card import or an avatar crop,
 * closes the square-entry dialog, handles press and release on an event with haptics and an
 * optional location send, parses an expiry-days field into a scheduled draft, or starts a wiki row
 * drag. The two media branches share the same ticket flow: take the ticket for the pending id,
 * clear the id, then acquire the ticket or release it.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.view.MotionEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.canhub.cropper.CropImageContractOptions
import com.canhub.cropper.CropImageOptions
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.websocket.EventResponse
import com.dalbenex.eltatec.ui.component.common.TravelingCardLambda
import com.dalbenex.eltatec.ui.component.common.TravelingCardRole
import com.dalbenex.eltatec.ui.component.common.TravelingCards
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.dalbenex.eltatec.ui.component.main.ProfileCardImport
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind
import com.dalbenex.eltatec.ui.component.main.buildMediaSelectionContext
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.FcHapticFeedback
import com.dalbenex.eltatec.utils.performHaptic
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance carries one kind and four slots whose meaning depends on that kind, so a slot
 * holding the wrong type fails with a ClassCastException only when invoke runs, not at
 * construction.
 */
class MainScreenCallback : (Any?) -> Any? {
    val kind: Int
    val first: Any?
    val second: Any?
    val third: Any?
    val fourth: Any?

    constructor(model: MainViewModel, second: Any?, third: Any?, state: MutableState<*>, kind: Int) {
        this.kind = kind
        first = model
        this.second = second
        this.third = third
        fourth = state
    }

    /**
     * Builds the square-entry dialog handler as kind 2, putting each argument into the slot that
     * branch 2 reads it from.
     */
    constructor(
        planetViewModel: PlanetViewModel,
        square: Square,
        mainViewModel: MainViewModel,
        showDialog: MutableState<*>,
    ) {
        kind = 2
        second = planetViewModel
        fourth = square
        first = mainViewModel
        third = showDialog
    }

    /**
     * Slots are taken in the order second, third, first, fourth, so callers must pass arguments in
     * that order rather than by slot number.
     */
    constructor(second: Any?, third: Any?, first: Any?, fourth: Any?, kind: Int) {
        this.kind = kind
        this.second = second
        this.third = third
        this.first = first
        this.fourth = fourth
    }

    /**
     * Returns Unit for every kind except 3, where the Boolean tells the touch system whether the
     * motion event was handled.
     */
    override fun invoke(value: Any?): Any {
        return when (kind) {
            0 -> {
                val model = first as MainViewModel
                val activity = second as ComponentActivity
                val scope = third as CoroutineScope
                val square = fourth as Square
                // True sends the card to the detail view with a forward sound; false sends it back
                // to the feed.
                val openDetail = value as Boolean
                if (openDetail) {
                    SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Forward)
                }
                val onLanded = SquareViewModelCallback(model, square, 0)
                val flight = TravelingCards.flight
                // Only a flight that has not been sent anywhere yet is landed here
                if (flight != null && flight.destination == null) {
                    val role = if (openDetail) TravelingCardRole.DETAIL else TravelingCardRole.FEED
                    flight.lifted = false
                    TravelingCards.fly(
                        TravelingCards.stageScope ?: scope,
                        flight,
                        role,
                        { TravelingCardLambda(openDetail, flight, onLanded, 0)(it) }
                    )
                }
                Unit
            }

            1 -> {
                val model = first as MainViewModel
                val profileCardImport = second as ProfileCardImport
                val context = third as Context
                val pendingMediaSelectionId = fourth as MutableState<String>
                val uri = value as Uri?
                val ticket = model.mediaSelections.takeTicket(pendingMediaSelectionId.value)
                pendingMediaSelectionId.value = ""
                // The import proceeds only when there is a ticket, a picked uri and an acquired
                // card slot; the avatar branch makes the same check but passes true as the last
                // flag.
                if (
                    ticket != null &&
                    uri != null &&
                    model.mediaSelections.tryAcquire(
                        ticket,
                        model.buildMediaSelectionContext(
                            MediaSelectionTarget.Card,
                            SelectedMediaKind.Image
                        ),
                        false
                    )
                ) {
                    profileCardImport.importCard(
                        context,
                        uri,
                        MainViewModelAction(model, 0),
                        MediaTicketCallback(model, ticket, 3),
                        MainViewModelListener(model, 0)
                    )
                    // The card slot is held while the import runs and freed when it ends, so the
                    // picker can be opened again (as MainViewModel.onMediaSelected does).
                    profileCardImport.job?.invokeOnCompletion { model.mediaSelections.release(ticket) }
                        ?: model.mediaSelections.release(ticket)
                } else {
                    // A ticket that was taken but not acquired, or that came with no uri, is
                    // released here so it is not left held.
                    ticket?.let { model.mediaSelections.release(it) }
                }
                Unit
            }

            2 -> {
                val mainViewModel = first as MainViewModel
                val planetViewModel = second as PlanetViewModel
                val showDialog = third as MutableState<Boolean>
                val square = fourth as Square
                val confirmed = value as Boolean
                // The dialog closes on either answer; confirming enters the square by id and
                // declining shows a cancelled toast.
                showDialog.value = false
                if (confirmed) {
                    planetViewModel.enterSquare(square.id)
                } else {
                    mainViewModel.showToast(R.string.cancelled)
                }
                Unit
            }

            3 -> {
                val event = first as EventResponse
                val context = second as Context
                val planetViewModel = third as PlanetViewModel
                val pressScale = fourth as MutableFloatState
                val motionEvent = value as MotionEvent
                when (motionEvent.action) {
                    MotionEvent.ACTION_DOWN -> {
                        // Pressing scales the item up to 1.125 and gives a haptic tick.
                        pressScale.floatValue = 1.125f
                        performHaptic(context, FcHapticFeedback.RigidImpact)
                        true
                    }

                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        // A scale already at 1.0 means the press has already ended. For example,
                        // after DOWN sets 1.125, UP sees 1.125, ticks and may send; a following
                        // CANCEL sees 1.0 and does nothing.
                        val alreadyReleased = pressScale.floatValue == 1.0f
                        pressScale.floatValue = 1.0f
                        if (!alreadyReleased) {
                            performHaptic(context, FcHapticFeedback.RigidImpact)
                        }
                        // The location is sent only when a real UP ends a press, never on CANCEL,
                        // and only while locationSharingToCode is non-empty; the last known
                        // coordinates are sent as strings.
                        val shareLocation =
                            !alreadyReleased &&
                                (motionEvent.action == MotionEvent.ACTION_UP) &&
                                EltaTecApplication.locationSharingToCode != ""
                        if (shareLocation) {
                            planetViewModel.repository.sendEventLocation(
                                event.setItem,
                                planetViewModel.lastLatitude.toString(),
                                planetViewModel.lastLongitude.toString(),
                                event.eventCode
                            )
                        }
                        true
                    }

                    else -> false
                }
            }

            4 -> {
                val model = first as MainViewModel
                val cropLauncher = second as ManagedActivityResultLauncher<CropImageContractOptions, *>
                val pendingMediaSelectionId = third as MutableState<String>
                val pendingAvatarMediaSelectionId = fourth as MutableState<String>
                val uri = value as Uri?
                val ticket = model.mediaSelections.takeTicket(pendingMediaSelectionId.value)
                pendingMediaSelectionId.value = ""
                if (
                    ticket != null &&
                    uri != null &&
                    model.mediaSelections.tryAcquire(
                        ticket,
                        model.buildMediaSelectionContext(
                            MediaSelectionTarget.Avatar,
                            SelectedMediaKind.Image
                        ),
                        true
                    )
                ) {
                    // The ticket id is stored in the avatar pending state before the crop screen
                    // opens, and the ticket is not released on this path.
                    pendingAvatarMediaSelectionId.value = ticket.id
                    cropLauncher.launch(CropImageContractOptions(uri, CropImageOptions(
                        outputCompressFormat = Bitmap.CompressFormat.JPEG,
                        outputCompressQuality = 90,
                    )))
                } else {
                    ticket?.let { model.mediaSelections.release(it) }
                }
                Unit
            }

            5 -> {
                val daysError = first as MutableState<Boolean>
                val zoneId = second as ZoneId
                val expiryDaysInput = third as MutableState<TextFieldValue>
                val scheduledDraft = fourth as MutableState<ScheduledPublishDraft>
                val input = value as TextFieldValue
                // Non-digits are dropped, so typing or pasting "1a2" leaves "12" in the field.
                val days = input.text.filter { it in '0'..'9' }
                expiryDaysInput.value = input.copy(text = days)
                // A number too long to parse counts as the maximum of 3650 days
                val parsedDays = days.takeIf { it.isNotEmpty() }?.let { it.toLongOrNull() ?: 3650L }
                // An empty field sets the error flag and leaves the draft untouched.
                daysError.value = parsedDays == null
                if (parsedDays != null) {
                    val current = scheduledDraft.value
                    // The expiry date is today's date in the given zone plus the days, capped to
                    // 0..3650, so an input of 30 gives the date 30 days from today.
                    val expiresAt =
                        Instant.now()
                            .atZone(zoneId)
                            .toLocalDate()
                            .plusDays(parsedDays.coerceIn(0L, 3650L))
                    scheduledDraft.value = current.withDate(expiresAt, zoneId)
                    // If the capped number differs from the typed digits, the field is rewritten
                    // with the cursor at the end: "99999" becomes "3650", and "007" becomes "7"
                    // because the text is rebuilt from the parsed number.
                    val normalized = parsedDays.coerceAtMost(3650L).toString()
                    if (normalized != days) {
                        expiryDaysInput.value = TextFieldValue(normalized, TextRange(normalized.length))
                    }
                }
                Unit
            }

            else -> {
                // Any kind other than 0 to 5 is handled as the start of a wiki row drag. It plays
                // the drag sound, resets the translation to 0, records the row's current index as
                // the start and then calls onDragStarted.
                val currentIndex = first as State<Int>
                val context = second as Context
                val dragState = third as WikiRowDrag
                // Reading the callback through State runs the most recent lambda, not the one that
                // was current when this object was built.
                val onDragStarted = fourth as State<() -> Unit>
                @Suppress("UNUSED_VARIABLE") val position = value as Offset
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.DragStart)
                dragState.translation = 0f
                dragState.start = currentIndex.value
                onDragStarted.value.invoke()
                Unit
            }
        }
    }
}
