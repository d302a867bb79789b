/*
 * Bundles many click actions into one function object: kind picks a branch, and first, second and
 * third are cast to that branch's types each time it is invoked. A kind paired with the wrong
 * arguments fails with ClassCastException at invocation, not at construction. States held in the
 * arguments are read and written at click time, so each click sees their current values. Every
 * branch returns Unit except kind 22, which returns true, and any kind outside 0 to 22 falls
 * through to the square-selection branch.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.core.content.ContextCompat
import com.dalbenex.eltatec.data.model.Channel
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.websocket.ContentItem
import com.dalbenex.eltatec.data.model.websocket.ContentTimeEdit
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse
import com.dalbenex.eltatec.ui.component.common.ExpansionScope
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker
import com.dalbenex.eltatec.ui.component.common.barista.BaristaTopic
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerManager
import com.dalbenex.eltatec.ui.component.common.media.SpeechData
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.main.ComposerPublicationCompletion
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.main.retryPreservedContentUpload
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime

/** Shared click handler; [kind] selects which captured action runs. */
class AccessibilityActionOwner(
    val first: Any?,
    val kind: Int,
    val second: Any?,
    val third: Any?,
) : () -> Any {
    /**
     * The casts to generic types are unchecked, so a wrong element type inside a list or state
     * fails only later, when that value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                val scrollState = first as PlanetDatePickerScrollState
                val days = second as List<*>
                val listState = third as LazyListState
                // Resets the picker to now and, in the block given to resetToNow, scrolls only if
                // days contains today; indexOf returns -1 otherwise and the list stays where it
                // is.
                scrollState.resetToNow {
                    val todayIndex = days.indexOf(LocalDate.now())
                    if (todayIndex >= 0) {
                        listState.animateScrollToItem(todayIndex)
                    }
                }
                return Unit
            }
            1 -> {
                val context = first as Context
                val model = second as MainViewModel
                val scope = third as CoroutineScope
                // Both runtime permissions and canSkipChat must hold; if any check fails the click
                // does nothing, and no permission is requested here.
                if (ContextCompat.checkSelfPermission(context, "android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED &&
                    model.canSkipChat()
                ) {
                    // The skipped flag is set at once on the calling thread, while skipChat runs
                    // later in the launched coroutine.
                    model.setChatSkipped(true)
                    scope.launch { model.skipChat() }
                }
                return Unit
            }
            2 -> {
                val focus = first as SquareInteractionFocus
                val response = second as GridContentResponse
                val items = third as ArrayList<@Composable (Dp) -> Unit>
                // Registers the composable buttons under the id of the response's square content.
                focus.updateButtonsForOwner(response.squareContent.id, items)
                return Unit
            }
            3 -> {
                val onEnabled = first as () -> Unit
                val onDisabled = second as () -> Unit
                // The flag is read when clicked, not when this object is built, so its current
                // value picks the callback.
                if ((third as MutableState<Boolean>).value) {
                    onEnabled()
                } else {
                    onDisabled()
                }
                return Unit
            }
            4 -> {
                val draftState = first as MutableState<ContentTimeDraft>
                val editState = second as MutableState<Any?>
                val pickerVisible = third as MutableState<Boolean>
                val draft = draftState.value
                val epochSecond = Instant.now().epochSecond
                // Only start, fuzzLevel, duration and pinnedRangeStart change, and the other draft
                // fields are copied over; the pending edit is cleared and the picker hidden in the
                // same click.
                draftState.value = draft.copy(start = epochSecond, fuzzLevel = 3, duration = 7200L, pinnedRangeStart = null)
                editState.value = null
                pickerVisible.value = false
                return Unit
            }
            5 -> {
                val edit = first as ContentTimeEdit?
                val onConfirm = second as (ContentTimeEdit) -> Unit
                val onDismiss = third as () -> Unit
                // onConfirm runs only for a non-null edit, but onDismiss runs either way, after
                // any confirm.
                if (edit != null) {
                    onConfirm(edit)
                }
                onDismiss()
                return Unit
            }
            6 -> {
                val time = first as ZonedDateTime
                val selectedDate = second as MutableState<LocalDate>
                val editingField = third as MutableState<String?>
                // Takes the date of the picked time in its own zone and switches the field being
                // edited to the end time.
                selectedDate.value = time.toLocalDate()
                editingField.value = "endTime"
                return Unit
            }
            7 -> {
                val onDismiss = first as () -> Unit
                val model = second as MainViewModel
                val activityCode = third as String
                // Dismisses first, then navigates to the chapters of activityCode.
                onDismiss()
                model.navigate(NavigationDestination.ActivityChapters(activityCode))
                return Unit
            }
            8 -> {
                val context = first as Context
                val manager = second as MediaPlayerManager
                (third as MutableState<Boolean>).value = false
                // The flag is hidden first, then the Delete cue plays, then the manager's stopAll
                // runs.
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Delete)
                manager.stopAll()
                return Unit
            }
            9 -> {
                val model = first as MainViewModel
                val channel = second as Channel
                val onEnter = third as () -> Unit
                // If the model refuses entry for this channel id, the click does nothing.
                if (model.canEnterChannel(channel.id)) {
                    onEnter()
                }
                return Unit
            }
            10 -> {
                val output = first as SystemSpeechOutput
                val context = second as Context
                (third as MutableState<Boolean>).value = false
                // The flag is hidden before the speech output launches its intent with context.
                output.launchIntent(context)
                return Unit
            }
            11 -> {
                val state = first as PersonalPageState
                val item = second as UserEncyclopediaItem
                (third as MutableState<Boolean>).value = false
                // The flag is hidden first, then the item's id becomes the target for a new
                // paragraph.
                state.wikiAddParagraphTo = item.id
                return Unit
            }
            12 -> {
                val onSave = first as (List<String>) -> Boolean
                val text = second as State<String>
                val showError = third as MutableState<Boolean>
                // Example: text "  a \n\n b" splits into ["  a ", "", " b"], trims to ["a", "",
                // "b"] and filters to ["a", "b"]; empty text yields an empty list for onSave.
                val trimmed = text.value.lines().map { it.trim() }
                val entries = trimmed.filter { it.isNotEmpty() }
                // The error shows exactly when onSave returns false and clears when it returns
                // true.
                showError.value = !onSave(entries)
                return Unit
            }
            13 -> {
                val onConfirm = first as (Any?) -> Unit
                val onDismiss = second as () -> Unit
                // The draft's time is read at click time, and confirm runs before dismiss.
                onConfirm((third as MutableState<ScheduledPublishDraft>).value.time)
                onDismiss()
                return Unit
            }
            14 -> {
                val model = first as MainViewModel
                val completion = second as ComposerPublicationCompletion
                val item = third as ContentItem
                // Opens the content only when the model accepts consuming the completion for this
                // generation; otherwise nothing happens.
                if (model.consumePublicationCompletion(false, completion.generation)) {
                    model.openContent(item.contentCode)
                }
                return Unit
            }
            15 -> {
                val onDismiss = first as () -> Unit
                val onOpenChannel = second as (Any?) -> Unit
                val channel = third as Channel
                // Dismisses before opening the channel, which is passed by its channelCode rather
                // than its id.
                onDismiss()
                onOpenChannel(channel.channelCode)
                return Unit
            }
            16 -> {
                val context = first as Context
                val selectedState = second as MutableState<Boolean>
                val clearedState = third as MutableState<Boolean>
                // Turns selected off and cleared on together, then plays the Deselect cue.
                selectedState.value = false
                clearedState.value = true
                SemanticInterfaceSounds.play(context, InterfaceSoundCue.Deselect)
                return Unit
            }
            17 -> {
                val model = first as MainViewModel
                val context = second as Context
                val confirmVisible = third as MutableState<Boolean>
                // When a re-upload needs confirmation, the Open cue plays and the confirm flag is
                // set; otherwise the preserved upload is retried at once, with no prompt.
                if (model.contentUploadNeedsReuploadConfirmation) {
                    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open)
                    confirmVisible.value = true
                } else {
                    model.retryPreservedContentUpload()
                }
                return Unit
            }
            18 -> {
                val output = first as SystemSpeechOutput
                val context = second as Context
                val model = third as MainViewModel
                // Ready clears the skipped flag and then speaks the eligibility topic,
                // Downloadable launches the intent, and Unavailable leaves everything as it is.
                when (output.guide) {
                    SpeechData.Ready -> {
                        model.setChatSkipped(false)
                        BaristaSpeaker.speakTopic(context, BaristaTopic.COMPOSER_ELIGIBILITY)
                    }
                    SpeechData.Downloadable -> output.launchIntent(context)
                    SpeechData.Unavailable -> {}
                }
                return Unit
            }
            19 -> {
                val activity = first as ComponentActivity
                val model = second as MainViewModel
                (third as MutableState<Boolean>).value = false
                // The flag is hidden, the Warning cue plays on the activity, and then the model
                // shows a message for the fixed argument with null.
                SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Warning)
                model.showMessage(2131952047, null)
                return Unit
            }
            20 -> {
                val onRemove = first as (Any?) -> Unit
                val response = second as GridContentResponse
                (third as MutableState<Boolean>).value = false
                // The flag is hidden before onRemove gets the square content's id.
                onRemove(response.squareContent.id)
                return Unit
            }
            21 -> {
                val onDismiss = first as () -> Unit
                val model = second as MainViewModel
                val user = third as State<User>
                onDismiss()
                // Opens the page of whichever user the state holds at click time, after
                // dismissing.
                model.openUserPage(user.value.userCode)
                return Unit
            }
            22 -> {
                // bounds must hold at least one Rect, because only bounds[0] is read.
                val bounds = second as Array<Rect>
                val expanded = third as MutableState<Boolean>
                expanded.value = true
                // Opens the expansion anchored at the first rect; its close callback sets expanded
                // back to false.
                ExpansionScope.open(first as Any, bounds[0]) { expanded.value = false }
                // This is the only branch that returns true instead of Unit.
                return true
            }
            else -> {
                // Any kind outside 0 to 22, negatives included, lands here: the held square is
                // cleared, then square is selected through the model.
                val model = first as MainViewModel
                val square = second as Square
                (third as MutableState<Square?>).value = null
                model.selectSquare(square)
                return Unit
            }
        }
    }
}
