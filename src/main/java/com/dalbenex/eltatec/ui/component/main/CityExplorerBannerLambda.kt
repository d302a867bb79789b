package com.dalbenex.eltatec.ui.component.main

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.eltatec.ui.component.main.screen.CityExplorerBanner
import com.eltatec.ui.component.main.screen.CityExplorerBannerContent

internal class CityExplorerBannerLambda(
    private val visible: Boolean,
    private val content: CityExplorerBannerContent,
    private val state: MutableState<CityExplorerBannerContent>,
    private val mainViewModel: MainViewModel,
    private val planetViewModel: PlanetViewModel,
) :
    Any() {
    /**
     * When visible, the constructor's content is used. Otherwise the current state value is used.
     * Clicks delegate to ScreenActionLambda.
     */
    @Composable
    operator fun invoke(isIntroPlaying: Boolean) =
        CityExplorerBanner(
            bannerContent = (if (visible) content else state.value),
            isIntroPlaying = isIntroPlaying,
            onClick = ScreenActionLambda(mainViewModel, planetViewModel, 2)
        )
}
