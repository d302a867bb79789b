package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

/** Вкладка "Creations". */
@Composable
fun CreationsScreen() {
    // The view model is taken from the context's store, so other screens using that owner share
    // it.
    val mainViewModel: MainViewModel = viewModel(LocalContext.current as ViewModelStoreOwner)
    val listKey = mainViewModel.collectionListKey(0)
    // Reloads whenever listKey changes, not on every recomposition.
    LaunchedEffect(listKey) { mainViewModel.loadCollection(0, false) }

    val pages = collectionPages(mainViewModel, listKey)
    // The snapshotFlow below is collected once per pagerState, so it reads the latest pages
    // through rememberUpdatedState.
    val ribbonPages by rememberUpdatedState(pages)
    val packing = mainViewModel.collectionPacking[listKey]
    val pagerState = rememberPagerState(
        initialPage = (packing?.currentPage ?: 0).coerceIn(0, (pages.size - 1).coerceAtLeast(0)),
        // No page while nothing is packed: the pager reads pages[page] for each page it draws.
        pageCount = { pages.size },
    )
    // Keyed on pagerState, so the flow is not restarted when pages change.
    LaunchedEffect(pagerState) {
        snapshotFlow {
            // Emitting null with no pages clears the ribbon date.
            if (ribbonPages.isEmpty()) return@snapshotFlow null
            // Clamped because currentPage can point past the end after the page list shrinks.
            val page = pagerState.currentPage.coerceIn(0, ribbonPages.size - 1)
            // The first item's creation time gives the date.
            ribbonPages.getOrNull(page)?.gridContentList?.firstOrNull()?.squareContent?.createTime
        }.collect(CreationsCollector(mainViewModel))
    }

    DisposableEffect(Unit) {
        // Clear the ribbon date once the screen leaves composition.
        onDispose { mainViewModel.setOwnPostsRibbonDate(null) }
    }

    ScreenWithGradientHeader(12.dp, header = {}) { topContentPadding ->
        Column(modifier = Modifier.fillMaxSize()) {
            DynamicLayoutView(
                sourcePages = pages,
                state = pagerState,
                topPadding = topContentPadding,
                key = listKey,
            )
        }
    }
}
