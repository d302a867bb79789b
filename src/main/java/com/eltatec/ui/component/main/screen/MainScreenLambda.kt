/*
 * Builds the callbacks a Compose main screen hands to its children: a focus-change handler, a lazy
 * grid builder for groups, a date-picked handler and a DisposableEffect body. Each overload reads
 * and writes only the state objects passed to it. The MutableState arguments carry data between
 * calls, so one call's result shapes the next.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.lifecycle.LifecycleOwner
import coil.compose.AsyncImage
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.location.AppLocationManager
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * offsetX holds whether the field was focused on the previous call. Both checks read that old
 * value before the last line overwrites it, so commitName runs only on a focus loss and the sound
 * plays only on a focus gain.
 */
internal fun MainScreenLambda(
    context: Context,
    offsetX: MutableState<Boolean>,
    flag: Boolean,
    userData: MutableState<String>,
    userLocData: MutableState<String>,
    showname: State<(String) -> Boolean>,
): (FocusState) -> Unit {
    return { focusState ->
        if (offsetX.value && !focusState.isFocused)
            commitName(flag, userData, userLocData, showname)
        if (!offsetX.value && focusState.isFocused)
            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Focus)
        offsetX.value = focusState.isFocused
    }
}

internal fun MainScreenLambda(
    coroutineScope: MainViewModel,
    flag: Boolean,
    lifecycleOwner: VerticalScrollTransitionViewport,
    lambda: Function1<*, *>,
    mainActivity: MainActivity,
    context: Function1<*, *>,
): LazyGridScope.() -> Unit {
    // The builder reads groupItems each time the grid content is rebuilt. Items are keyed by their
    // index, so two groups with equal data never produce the same key.
    return {
        val members = coroutineScope.groupItems
        itemsIndexed(members, key = { index, _ -> index }) { _, member ->
            contactsMenuItem(
                member = member,
                requestLocationAccess = flag,
                lifecycleOwner = lifecycleOwner,
                lambda = lambda,
                coroutineScope = coroutineScope,
                mainActivity = mainActivity,
                context = context,
            )
        }
    }
}

/** One group of the grid: its picture and name; a tap opens the group chat, as the circles grid does. */
@Composable
private fun contactsMenuItem(
    member: UserGroupResponse,
    requestLocationAccess: Boolean,
    lifecycleOwner: VerticalScrollTransitionViewport,
    lambda: Function1<*, *>,
    coroutineScope: MainViewModel,
    mainActivity: MainActivity,
    context: Function1<*, *>,
) {
    Column(
        Modifier.fillMaxWidth().clickable {
            // Clears this group's highlight, then opens its chat with the same member.
            coroutineScope.clearHighlightedContact(member.groupCode)
            coroutineScope.openGroupChat(member)
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The picture takes the full column width and is forced square by aspectRatio(1f). The
        // group name serves as its content description, and the label is cut to one line.
        AsyncImage(member.groupImageUrl, member.groupName, Modifier.fillMaxWidth().aspectRatio(1f))
        Text(member.groupName, maxLines = 1)
    }
}

internal fun MainScreenLambda(
    localZone: ZoneId,
    startAnchor: ZonedDateTime,
    draft: MutableState<ContentTimeDraft>,
    pickedDate: MutableState<LocalDate>,
    showDatePicker: MutableState<Boolean>,
    flag: Boolean,
): (LocalDate) -> Unit {
    // When flag is true, the picked date moves the end. The end keeps its local time of day: if
    // the end was at 18:00, the new end is the picked date at 18:00, and duration becomes that
    // epoch second minus start. Otherwise, the start is set to the picked date at startAnchor's
    // time of day and passed to withPinnedStart with the current epoch second.
    return { date ->
        val current = draft.value
        val nextDraft = if (flag) {
            current.copy(
                duration = date
                    .atTime(Instant.ofEpochSecond(current.end).atZone(localZone).toLocalTime())
                    .atZone(localZone)
                    .toEpochSecond() - current.start,
            )
        } else {
            current.withPinnedStart(
                start = date.atTime(startAnchor.toLocalTime())
                    .atZone(localZone)
                    .toEpochSecond(),
                now = Instant.now().epochSecond,
            )
        }
        draft.value = nextDraft
        // pickedDate changes only on the end branch, while the picker is closed on both branches.
        if (flag) {
            pickedDate.value = date
        }
        showDatePicker.value = false
    }
}

internal fun MainScreenLambda(
    coroutineScope: MainViewModel,
    currentUserId: Any,
    lifecycleOwner: LifecycleOwner,
    flag: Boolean,
    application: AppLocationManager,
    setLastLocationCheckTime: MutableState<Boolean>,
    newLocationListener: DisposableEffectScope,
): DisposableEffectResult {
    // Only when flag is true does this set the search owner and close the front layer, and it
    // closes the layer only if it is open.
    if (flag) {
        coroutineScope.findPeople.owner = currentUserId
        if (coroutineScope.frontLayerscaffoldState)
            coroutineScope.closeFrontLayer()
    }
    val observer = NearbySearchLifecycleObserver(
        coroutineScope,
        currentUserId,
        lifecycleOwner,
        flag,
        application,
        setLastLocationCheckTime,
    )
    lifecycleOwner.lifecycle.addObserver(observer)
    // Calls updateNearbyTracking once right away, with the same arguments the observer was given.
    updateNearbyTracking(
        coroutineScope,
        currentUserId,
        lifecycleOwner,
        flag,
        application,
        setLastLocationCheckTime,
    )
    // Each run of the effect adds one observer, and its disposal removes that same observer.
    return newLocationListener.onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
