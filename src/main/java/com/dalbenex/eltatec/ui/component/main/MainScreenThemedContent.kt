/*
 * Renders the main screen inside the app theme. It shows the security and main dialogs, paints a
 * full-screen background that animates toward the theme color, and builds the main app with a
 * system speech output provided. A debug performance overlay is added last. Calling the instance
 * with a BoxWithConstraintsScope lets the box width decide the theme flag, and the user and layout
 * states are read during composition.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.animation.Animatable
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.rememberSystemSpeechOutput
import com.dalbenex.eltatec.ui.component.debug.DebugPerformanceOverlay
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FriendscafeandroidTheme
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.fcBackgroudColor

internal class MainScreenThemedContent(
    private val activity: MainActivity,
    private val listState: LazyListState,
    private val user: State<User>,
    private val layout: State<DynamicLayout>,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // The theme flag is true only when front-layer content 1 is visible and the box is
        // narrower than 840 dp.
        FriendscafeandroidTheme(
            activity.mainViewModel.frontLayerContentSign == 1 &&
                activity.mainViewModel.frontLayer.visible &&
                boxScope.maxWidth < 840.dp,
        ) {
            activity.SecurityDialogs()
            activity.MainScreenWithDialog()
            val backgroundTarget = fcBackgroudColor
            val backgroundThemeSequence = SolarThemeController.presentationRevision
            // A new solar theme presentation starts the animatable over from the current target
            val backgroudColorNew = remember(backgroundThemeSequence) {
                Animatable(backgroundTarget)
            }
            // Keyed on both target and instance, so each color change, or a fresh instance after a
            // presentation revision, restarts the tween from the animatable's current value.
            LaunchedEffect(backgroundTarget, backgroudColorNew) {
                backgroudColorNew.animateTo(
                    targetValue = backgroundTarget,
                    animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Large),
                )
            }
            // Composed before the app content so that, stacked in the enclosing box, it lies
            // behind it.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = backgroudColorNew.value,
            ) {}
            // The speech output is remembered across recompositions and provided only to the main
            // app subtree.
            CompositionLocalProvider(LocalSpeechOutput provides rememberSystemSpeechOutput()) {
                setupMainApp(
                    activity,
                    user.value,
                    activity.mainViewModel.selfChannelListAll,
                    layout.value,
                    activity.mainViewModel.frontLayerContentSign,
                    listState,
                )
            }
            DebugPerformanceOverlay()
        }
    }
}
