package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.CascadeEntrance
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel

/**
 * The interaction pill of a planet post (a check-in or a square): it opens the post's comment
 * thread. It continues the entrance cascade at [cascadeBase].
 */
@Composable
fun PlanetContentInteractions(
    contentCode: String,
    mainViewModel: MainViewModel,
    viewModel: PlanetViewModel,
    cascadeBase: Int = 0,
) {
    CascadeEntrance(visible = true, index = cascadeBase, contentKey = contentCode, distance = 0.dp) {
        CheckinActionPill(
            text = stringResource(R.string.comment),
            onClick = { mainViewModel.openContentThread(contentCode, viewModel.threadOrigin()) },
        )
    }
}
