/*
 * Implements many single-argument Compose callbacks in one invokable object. A caller builds it
 * with two captured values, a boolean and a variant number, and invoke casts those captures to the
 * types that variant expects. The effect variants (0, 4, 5, 6, 10, 11) return an object built from
 * the same captures, so the value handed back carries what setup used. The placement, grid,
 * semantics, positioning and graphics variants change the receiver passed as the argument and
 * return Unit. A capture that does not match its variant fails with a ClassCastException when the
 * callback runs, not when it is built.
 */
package com.dalbenex.eltatec.ui.component.main

import android.view.Window
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.ui.component.common.HdrWindows
import com.dalbenex.eltatec.ui.component.common.VerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.eltatec.ui.component.main.screen.CharacterLifecycleObserver
import com.eltatec.ui.component.main.screen.AnimatedEventParticipant
import com.dalbenex.eltatec.ui.component.main.screen.ParticipantItemContent
import com.eltatec.ui.component.main.screen.ItemContentTypeLambda
import com.eltatec.ui.component.main.screen.NullContentTypeLambda
import com.eltatec.ui.component.main.screen.LifecycleStateObserver
import com.eltatec.ui.component.main.screen.MainScreenKeyMapper
import com.eltatec.ui.component.main.screen.WikiTitleClickHandler
import com.eltatec.ui.component.main.screen.PlanetMapViewDispose
import com.dalbenex.eltatec.ui.component.main.screen.SessionBusyObserverDisposable
import com.eltatec.ui.component.main.screen.SwitchableThunk
import com.eltatec.ui.component.main.screen.WikiRowDrag
import com.dalbenex.eltatec.ui.component.main.screen.PersonalPageDisposeEffect
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.eltatec.ui.component.main.screen.updateSessionBusy
import com.dalbenex.eltatec.ui.component.theme.HdrAccentLeaseDispose
import com.dalbenex.eltatec.utils.DynamicLayoutNode
import com.dalbenex.eltatec.utils.DynamicLayoutPlaybackContext
import com.dalbenex.eltatec.utils.PhotoGroupDispose
import com.dalbenex.eltatec.utils.VideoPlaybackCoordinator
import kotlin.jvm.internal.Ref.BooleanRef

/**
 * Shared implementation of several single-argument Compose callbacks
 * (effects, layout, semantics and graphics blocks); [variant] selects which one runs.
 */
class ComposeEffectLambda : (Any?) -> Any? {
    /**
     * Set once in a constructor and never changed; 0 to 11 each have their own branch, and any
     * other value falls to the window-bounds branch.
     */
    val variant: Int
    val first: Any?
    val second: Any?
    val flag: Boolean

    /**
     * The three constructors differ only in parameter order and all store the same four fields.
     */
    constructor(first: Any?, second: Any?, flag: Boolean, variant: Int) {
        this.variant = variant
        this.first = first
        this.second = second
        this.flag = flag
    }

    constructor(first: Any?, flag: Boolean, second: Any?, variant: Int) {
        this.variant = variant
        this.first = first
        this.flag = flag
        this.second = second
    }

    constructor(flag: Boolean, first: Any?, second: Any?, variant: Int) {
        this.variant = variant
        this.flag = flag
        this.first = first
        this.second = second
    }

    /**
     * The generic casts (SnapshotStateList, MutableMap, MutableState) are erased at runtime, so
     * element types are not checked here.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        when (variant) {
            0 -> {
                // Chapter activities effect: shows and loads the destination's event while active.
                val model = first as PlanetViewModel
                val destination = second as NavigationDestination
                // With the flag off nothing is set or loaded and a no-op result comes back; with
                // it on, destination must be ActivityChapters or the cast throws.
                return if (!flag) {
                    NoOpDisposableEffectResult()
                } else {
                    val chapters = destination as NavigationDestination.ActivityChapters
                    // The displayed code is set before the load is started, so the model already
                    // names this event when loading begins.
                    model.chapterActivities.displayedEventCode = chapters.eventCode
                    model.loadChapterActivities(chapters.eventCode)
                    ActivityChaptersDisposable(model, chapters)
                }
            }
            1 -> {
                // Places the ribbon when forced or when its progress is positive.
                val placeable = first as Placeable
                val state = second as State<*>
                val scope = arg as Placeable.PlacementScope
                with(scope) {
                    if (!flag) {
                        // The state value is read as any Number: a progress of 0.0 or below places
                        // nothing, 0.3 places the ribbon at (0, 0).
                        if ((state.value as Number).toFloat() > 0.0f) {
                            placeable.placeRelative(0, 0)
                        }
                    } else {
                        placeable.placeRelative(0, 0)
                    }
                }
                return Unit
            }
            2 -> {
                val list = first as SnapshotStateList<Any?>
                val viewport = second as VerticalScrollTransitionViewport
                val scope = arg as LazyGridScope
                val keyMapper = MainScreenKeyMapper(0)
                // Arguments are count, key, span (null), content type and item content; every key
                // is computed from the index and the element at that index.
                scope.items(
                    list.size,
                    { index -> keyMapper(index, list[index]) as Any },
                    null,
                    ItemContentTypeLambda(NullContentTypeLambda::invoke, list),
                    { index ->
                        ParticipantItemContent(
                            list as List<AnimatedEventParticipant>,
                            list as SnapshotStateList<AnimatedEventParticipant>,
                            viewport, flag
                        )(this, index)
                    }
                )
                return Unit
            }
            3 -> {
                val selectedDescription = first as String
                val defaultDescription = second as String
                val receiver = arg as SemanticsPropertyReceiver
                // For example, a selected item (flag true) reads the first string, any other item
                // reads the second.
                receiver.contentDescription = if (!flag) defaultDescription else selectedDescription
                return Unit
            }
            4 -> {
                val state = first as PersonalPageState
                val key = second as String
                // No setup happens here; the returned object is built straight from the captures
                // and the flag.
                return PersonalPageDisposeEffect(state, key, flag)
            }
            5 -> {
                val owner = first as LifecycleOwner
                val scene = second as CharacterScene
                val observer = CharacterLifecycleObserver(scene, flag, owner)
                owner.lifecycle.addObserver(observer)
                // Visibility is pushed at once from the current state: flag true with a RESUMED
                // owner passes (true, true), while a STARTED owner passes (flag, false).
                scene.updateVisibility(flag, owner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
                return PlanetMapViewDispose(owner, observer, scene)
            }
            6 -> {
                val owner = first as LifecycleOwner
                val model = second as MainViewModel
                // One BooleanRef is shared by the first update, the observer and the returned
                // object, so all three see the same busy marker.
                val ref = BooleanRef()
                // The first busy value is true only when the flag is on and the owner is at least
                // STARTED; RESUMED also counts.
                updateSessionBusy(
                    ref,
                    model,
                    flag && owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
                )
                val observer = LifecycleStateObserver(flag, owner, ref, model)
                owner.lifecycle.addObserver(observer)
                // The returned object holds the owner and observer together with the shared ref
                // and model.
                return SessionBusyObserverDisposable(owner, observer, ref, model)
            }
            7 -> {
                val description = first as String
                val task = second as WikiTitleClickHandler
                val receiver = arg as SemanticsPropertyReceiver
                receiver.contentDescription = description
                receiver.role = Role.Button
                receiver.selected = flag
                // The click action is a SwitchableThunk wrapping the task, cast to the
                // Boolean-returning form that onClick takes.
                receiver.onClick(action = SwitchableThunk(task, 8) as () -> Boolean)
                return Unit
            }
            8 -> {
                // Records the row's bounds in root while tracking is on.
                val map = first as MutableMap<Any?, Rect>
                val item = second as UserEncyclopediaItem
                val coordinates = arg as LayoutCoordinates
                if (flag) {
                    // Entries are keyed by item id, so a repeated id overwrites the earlier
                    // bounds; with tracking off, existing entries stay as they were.
                    map[item.id] = coordinates.boundsInRoot()
                }
                return Unit
            }
            9 -> {
                val drag = first as WikiRowDrag
                val state = second as State<*>
                val scope = arg as GraphicsLayerScope
                // While the flag is on the row follows drag.translation; otherwise it takes the
                // numeric state value.
                scope.translationY = if (flag) drag.translation else (state.value as Number).toFloat()
                return Unit
            }
            10 -> {
                val window = first as Window?
                if (window != null) {
                    HdrWindows.setHdrLease(window, second as Any, flag)
                }
                return HdrAccentLeaseDispose(window, second as Any)
            }
            11 -> {
                // Only looping videos take over playback.
                val video = first as DynamicLayoutNode.Video?
                val context = second as DynamicLayoutPlaybackContext
                // The url stays null when there is no video or it does not loop, so the branch
                // below is skipped.
                val url = video?.takeIf { it.looping }?.videoUrl
                if (flag && url != null) {
                    context.updatePlayUrl.invoke(url)
                    VideoPlaybackCoordinator.setActiveUrl(url)
                }
                // The returned object gets the possibly null url and the flag even when no
                // playback was started.
                return PhotoGroupDispose(url, flag)
            }
            else -> {
                // Tracks the window position and whether any part is visible inside the root.
                val position = first as MutableState<Offset>
                val visible = second as MutableState<Boolean>
                val coordinates = arg as LayoutCoordinates
                val rect = coordinates.boundsInWindow()
                // The position is written only while the flag is off; visibility below is
                // recomputed on every call.
                if (!flag) {
                    position.value = rect.topLeft
                }
                val rootSize = coordinates.findRootCoordinates().size
                // Visible needs a non-empty rect overlapping the root: bounds (-10, 20)–(50, 80)
                // in a 100x100 root pass, while (-50, 20)–(-10, 80) fails on right > 0.
                visible.value = rect.right - rect.left > 0.0f &&
                    rect.bottom - rect.top > 0.0f &&
                    rect.right > 0.0f &&
                    rect.bottom > 0.0f &&
                    rect.left < rootSize.width &&
                    rect.top < rootSize.height
                return Unit
            }
        }
    }
}
