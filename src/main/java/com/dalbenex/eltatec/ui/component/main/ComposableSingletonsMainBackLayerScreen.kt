/*
 * Supplies shared composable lambdas for the main back layer: a full-screen backdrop, ribbon slot
 * contents, trailing controls chosen by view state, a top spacer and the acknowledgements
 * document. Each one is stored as a value, so callers get the same instance every time instead of
 * a new lambda on each recomposition. None holds state of its own beyond what remember keeps
 * inside the backdrop.
 */
package com.dalbenex.eltatec.ui.component.main

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.GameDetail
import com.dalbenex.eltatec.ui.component.common.GrainOverlay
import com.dalbenex.eltatec.ui.component.common.ReadableLegalDocument
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.main.layout.MainPageTrailingControls
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonBarista
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonCenterContext
import com.dalbenex.eltatec.ui.component.main.navigation.ViewState
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.eltatec.ui.component.main.screen.drawerVisibleHeight

internal object ComposableSingletonsMainBackLayerScreen {
    /**
     * Fills the whole area with the theme background. The clickable with no indication and an
     * empty handler absorbs taps without a ripple, so they do not reach content underneath.
     * remember keeps the interaction source and the handler the same across recompositions.
     */
    val lambda1: @Composable AnimatedVisibilityScope.() -> Unit = {
        val interactionSource = remember { MutableInteractionSource() }
        val noIndicationClick = remember { { } }
        Box(
            modifier = Modifier
                .extendsUnderActivityColumn()
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = noIndicationClick,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Grain is drawn only when the active solar phase is not dark. matchParentSize sizes
            // it to the box without changing how the box is measured.
            if (!SolarThemeController.activePhase.isDark) {
                GrainOverlay(Modifier.matchParentSize())
            }
        }
    }
    /**
     * Draws nothing for any game detail, null included.
     */
    val lambda2: @Composable (GameDetail?) -> Unit = { gameDetail: GameDetail? ->
    }
    val lambda3: @Composable (String) -> Unit = { text: String ->
        RibbonAlertCard(text = text)
    }
    val lambda4: @Composable (NavigationRibbonCenterContext) -> Unit = { ctx: NavigationRibbonCenterContext ->
        NavigationRibbonBarista(context = ctx)
    }
    val lambda5: @Composable () -> Unit = {
        OwnChannelSwitcher()
    }
    /**
     * A MainPage state gets the trailing controls for its selected page. A Destination state gets
     * the controls for that destination.
     */
    val lambda6: @Composable (ViewState) -> Unit = { viewState: ViewState ->
        when (viewState) {
            is ViewState.MainPage ->
                MainPageTrailingControls(page = viewState.page)
            is ViewState.Destination ->
                DestinationTrailingControls(destination = viewState.destination)
        }
    }
    /**
     * Reserves vertical room equal to the ribbon content inset and draws nothing itself.
     */
    val lambda7: @Composable () -> Unit = {
        Spacer(Modifier.height(mainRibbonContentInset()))
    }
    /**
     * The drawer height passed on is the tight spacing plus drawerVisibleHeight(). For example, if
     * tight were 8.dp and the drawer 56.dp, the document would receive 64.dp. The header column
     * height from the caller is forwarded unchanged.
     */
    val lambda8: @Composable BoxScope.(Dp) -> Unit = { headerColumnH: Dp ->
        ReadableLegalDocument(
            text = stringResource(R.string.home_acknowledgements_title),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                horizontal = FcSpacing.tight,
                vertical = FcSpacing.gridSeam,
            ),
            topContent = headerColumnH,
            bottomExtraPadding = FcSpacing.tight + drawerVisibleHeight(),
        )
    }
}
