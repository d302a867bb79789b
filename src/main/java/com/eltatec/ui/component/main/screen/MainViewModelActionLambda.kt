/*
 * Routes one-argument UI events to MainViewModel, choosing the handling by kind and also updating
 * one shared Compose state. Kind 0 stores a reordered encyclopedia list, kinds 1 and 2 hand picked
 * media to the composer, kind 3 schedules a date, and kinds 4 and above remove a section. The
 * secondary constructor always builds kind 4.
 */
package com.eltatec.ui.component.main.screen

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSectionOrder
import com.dalbenex.eltatec.data.model.websocket.UpdateUserEncyclopediaRequest
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.acceptComposerMedia
import java.time.Instant

@Suppress("UNCHECKED_CAST")
class MainViewModelActionLambda(
    val viewModel: MainViewModel,
    state: MutableState<*>,
    val kind: Int,
) : (Any?) -> Unit {
    /**
     * The state is recast once to an untyped MutableState so that each kind can write a value of a
     * different type into it.
     */
    val state = state as MutableState<Any?>

    constructor(state: MutableState<*>, viewModel: MainViewModel) : this(
        viewModel = viewModel,
        state = state,
        kind = 4,
    )

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val items = p1 as List<UserEncyclopediaItem>
                // The state keeps only the ids, in their new order. For example, items with ids 7,
                // 3 and 5 store [7, 3, 5].
                state.value = items.map { it.id }
                // Persist the new position of each moved section
                WikiSectionOrder.writes(items).forEach { (itemId, order) ->
                    viewModel.userService.updateUserEncyclopedia(
                        UpdateUserEncyclopediaRequest(itemId, sortOrder = order),
                    )
                }
            }
            1 -> {
                val media = p1 as List<Any?>
                // The ticket key is read from the state before the state is cleared, so takeTicket
                // must run first.
                val ticket = viewModel.mediaSelections.takeTicket(state.value as String)
                state.value = ""
                viewModel.acceptComposerMedia(ticket, media as List<Uri>)
            }
            2 -> {
                val media = p1 as List<Any?>
                val ticket = viewModel.mediaSelections.takeTicket(state.value as String)
                state.value = ""
                viewModel.acceptComposerMedia(ticket, media as List<Uri>)
            }
            3 -> {
                val date = p1 as Instant
                viewModel.scheduleDate(date)
                // Writing false here after scheduling, e.g. to close a picker, only happens if
                // scheduleDate returns normally.
                state.value = false
            }
            4 -> {
                val itemId = p1 as Int
                state.value = ""
                viewModel.removeSection(itemId)
            }
            else -> {
                val itemId = p1 as Int
                state.value = ""
                viewModel.removeSection(itemId)
            }
        }
    }
}
