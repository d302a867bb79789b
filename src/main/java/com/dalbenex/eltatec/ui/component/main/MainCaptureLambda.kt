/*
 * Turns one callback shape, taking a single argument and returning a value, into nine behaviours
 * chosen by `kind`, each using the two captured values. The variants convert drag deltas into dp,
 * place two layers at the origin, register lifecycle and system-setting listeners, navigate,
 * toggle a notification setting, test navigation destinations, or patch a `User`. Each variant
 * casts the captured values and the argument to the types it expects, so a mismatched `kind` fails
 * with a `ClassCastException`. Variants 3 and 4 return an object built from what they registered.
 * Every other variant returns `Unit`, a Boolean, or a new `User`.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import android.content.IntentFilter
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.navigation.NavigationDestination
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds

/**
 * Single-argument callback over two captured values; the behaviour is chosen by [kind].
 */
internal class MainCaptureLambda(
    val firstCaptured: Any?,
    val secondCaptured: Any?,
    val kind: Int,
) : (Any?) -> Any? {
    /**
     * The return value depends on `kind`: `Unit` for side-effect variants, a Boolean for variant
     * 7, a copied `User` for the default branch, and the constructed objects for variants 3 and 4.
     */
    override fun invoke(p1: Any?): Any? {
        return when (kind) {
                0 -> {
                    val density = firstCaptured as Density
                    val accumulatedDp = secondCaptured as MutableFloatState
                    val delta = p1 as Float
                    val current = accumulatedDp.floatValue
                    // `toDp` divides the pixel delta by the density, so at density 2.0 a 10px drag
                    // adds 5dp to the running total. A negative delta lowers the total.
                    accumulatedDp.floatValue = with(density) { delta.toDp().value } + current
                    Unit
                }
                1 -> {
                    val contentPlaceable = firstCaptured as Placeable
                    val overlayPlaceable = secondCaptured as Placeable
                    with(p1 as Placeable.PlacementScope) {
                        // Both layers sit at the origin. The overlay is placed second, so with
                        // equal z-index it draws over the content.
                        contentPlaceable.placeRelative(0, 0)
                        overlayPlaceable.placeRelative(0, 0)
                    }
                    Unit
                }
                2 -> ContentUploadSession.uploadImage(
                    firstCaptured as ContentUploadSession,
                    secondCaptured as String,
                    p1 as Boolean
                )
                3 -> {
                    val lifecycleOwner = firstCaptured as LifecycleOwner
                    val mainViewModel = secondCaptured as MainViewModel
                    // A fresh observer is made on each call and added to the owner's lifecycle.
                    // The returned object receives the same owner and observer instances.
                    val onResume = MainResumeObserver(mainViewModel)
                    lifecycleOwner.lifecycle.addObserver(onResume)
                    ObserverDisposable(lifecycleOwner, onResume)
                }
                4 -> {
                    val context = firstCaptured as Context
                    val mainViewModel = secondCaptured as MainViewModel
                    // Content-observer callbacks are posted to this main-looper handler, which
                    // keeps view-model updates on the main thread.
                    val handler = Handler(Looper.getMainLooper())
                    val animatorObserver = SettingsContentObserver(handler, mainViewModel)
                    // `false` means only the exact animator-duration-scale URI triggers the
                    // observer, not URIs below it.
                    context.contentResolver.registerContentObserver(
                        Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                        false,
                        animatorObserver
                    )
                    val locationReceiver = LocationSettingsReceiver(mainViewModel)
                    // One receiver covers both provider changes and location-mode changes. The
                    // null permission and null scheduler leave delivery unrestricted and on the
                    // main thread, and `RECEIVER_NOT_EXPORTED` blocks broadcasts from other apps.
                    ContextCompat.registerReceiver(
                        context,
                        locationReceiver,
                        IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION).apply {
                            addAction(LocationManager.MODE_CHANGED_ACTION)
                        },
                        null,
                        null,
                        ContextCompat.RECEIVER_NOT_EXPORTED
                    )
                    // Unregisters both listeners when the effect leaves the composition.
                    ReceiverObserverDisposable(context, locationReceiver, animatorObserver, handler)
                }
                5 -> {
                    val planetViewModel = firstCaptured as PlanetViewModel
                    val mainViewModel = secondCaptured as MainViewModel
                    val game = p1 as GameCatalogDetail
                    // The selected game is stored before navigating, so it is already set when the
                    // detail destination for `gameId` opens.
                    planetViewModel.experienceSelectedGame = game
                    mainViewModel.navigateTo(NavigationDestination.ExperienceDetail(game.gameId, false))
                    Unit
                }
                6 -> {
                    val enabled = p1 as Boolean
                    // The comparison must happen before the update below. After the update the two
                    // values would always match and no toggle sound would play, so a repeated
                    // identical value stays silent.
                    if ((firstCaptured as MainActivity).chatViewModel.selfSendNotificationState != enabled) {
                        SemanticInterfaceSounds.play(
                            secondCaptured as Context,
                            if (enabled) InterfaceSoundCue.ToggleOn else InterfaceSoundCue.ToggleOff
                        )
                    }
                    (firstCaptured as MainActivity).chatViewModel.updateSelfSendNotificationEnabled(enabled)
                    Unit
                }
                7 -> {
                    val channelCode = firstCaptured as String?
                    val contentCodes = secondCaptured as Set<String>
                    val destination = p1 as NavigationDestination
                    // `&&` binds tighter than `||`, so this holds when the destination is either
                    // channel-square type with the captured code, or a content thread whose code
                    // is in the set. With a null captured code, only destinations whose code is
                    // also null match.
                    destination is NavigationDestination.ChannelSquare && destination.channelCode == channelCode || destination is NavigationDestination.OneselfChannelSquare && destination.channelCode == channelCode || destination is NavigationDestination.ContentThread && contentCodes.contains(destination.contentCode)
                }
                else -> {
                    val current = p1 as User
                    // Each captured value overrides its field only when non-null. For example, a
                    // null first value with 12.5 as the second keeps the species and sets the lean
                    // to 12.5.
                    current.copy(
                        treeSpecies = firstCaptured as String? ?: current.treeSpecies,
                        treeLean = secondCaptured as Double? ?: current.treeLean
                    )
                }
            }
    }
}
