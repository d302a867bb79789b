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
     * A click on the banner opens the shop; the close click closes the banner, both through the planet view model.
     */
    @Composable
    operator fun invoke(isIntroPlaying: Boolean) =
        CityExplorerBanner(
            content = (if (visible) content else state.value),
            visible = isIntroPlaying,
            onClick = { planetViewModel.onCityExplorerBannerClick(mainViewModel) },
            onClose = { planetViewModel.onCityExplorerBannerClose() }
        )
}
