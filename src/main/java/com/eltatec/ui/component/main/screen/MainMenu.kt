/*
 * Shows one of five screen bodies, picked by the current screen text held in MainViewModel, and
 * animates each change with a scale-and-blur replacement. Every body gets the same
 * drawerReservePadding. The two composition locals let an ancestor supply drawer heights, and
 * drawerVisibleHeight falls back to a computed height when none is provided.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.ui.component.common.BlurReplaceAnimatedContent
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcMotion.Movement
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.navigationBarHeightDp

/**
 * A null default means no ancestor supplied a height, so drawerVisibleHeight computes one instead;
 * being static, a change recomposes the whole provided subtree.
 */
val LocalDrawerVisibleHeight: ProvidableCompositionLocal<Dp?> = staticCompositionLocalOf { null }

/**
 * Null by default; changes recompose only the places that read it.
 */
val LocalDrawerOcclusionHeight: ProvidableCompositionLocal<Dp?> = compositionLocalOf { null }

/** The provided drawer height, or the default drawer height plus the navigation bar. */
@Composable
fun drawerVisibleHeight(): Dp {
    val provided = LocalDrawerVisibleHeight.current
    if (provided != null) return provided
    val navigationBarHeight = navigationBarHeightDp()
    // For example, if scaledDimension leaves 64.dp as it is and the navigation bar is 24.dp, the
    // result is 88.dp.
    return scaledDimension(64.dp) + navigationBarHeight
}

@Composable
@JvmName("MainMenuToggle_8Feqmps")
fun MainMenuToggle(
    drawerReservePadding: Dp
) {
    val currentMenuId =
        viewModel<MainViewModel>(viewModelStoreOwner = LocalViewModelStoreOwner.current as ViewModelStoreOwner).currentScreen.text
    // One movement size sets the spring, and the blur tween runs for half its duration with linear
    // easing.
    val movement = Movement.Small
    BlurReplaceAnimatedContent(
        targetState = currentMenuId,
        label = "MainPageBlurReplace",
        initialScale = 0.94f,
        blurEnabled = true,
        blurRadius = 8.dp.value,
        animationSpec = FcMotion.springSpecWithDefaults(movement),
        blurSpec = tween(FcMotion.durationMillis(movement) / 2, 0, LinearEasing),
    ) {
        // There is no else branch, so a screen text matching none of the five tabs renders
        // nothing.
        when (it) {
            EltaTecApplication.HOME_TAB -> {
                HomeBody(drawerReservePadding)
            }

            EltaTecApplication.CIRCLES_TAB -> {
                CirclesBody(drawerReservePadding)
            }

            EltaTecApplication.SQUARE_TAB -> {
                SquareBody(drawerReservePadding)
            }

            EltaTecApplication.PLANET_TAB -> {
                PlanetBody(drawerReservePadding)
            }

            EltaTecApplication.SETTING_TAB -> {
                SettingBody(drawerReservePadding)
            }
        }
    }
}
