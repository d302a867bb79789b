/*
 * Shows an outlined button labelled from a string resource. A click calls the planet view model's
 * banner handler and passes the main view model along.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/** 상점 화면의 외곽선 버튼. 클릭은 [viewModel] 로 전달. */
internal class ShopOutlinedButtonContent(private val viewModel: PlanetViewModel, private val main: MainViewModel) {
    /**
     * Calling the instance as content() emits the button, and the click lambda captures both view
     * models held by the instance.
     */
    @Composable
    operator fun invoke() = OutlinedButton(
        onClick = { viewModel.onCityExplorerBannerClick(main) },
    ) { Text(stringResource(R.string.txt5060)) }
}
