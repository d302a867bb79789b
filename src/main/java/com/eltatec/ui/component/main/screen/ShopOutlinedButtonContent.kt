package com.eltatec.ui.component.main.screen

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/** 상점 화면의 외곽선 버튼. 클릭은 [viewModel] 로 전달. */
internal class ShopOutlinedButtonContent(private val viewModel: PlanetViewModel) {
    /**
     * Clicks always go to the viewModel given at construction.
     */
    @Composable
    operator fun invoke() = OutlinedButton(
        onClick = viewModel::goToShop,
    ) { Text(S.shop) }
}
