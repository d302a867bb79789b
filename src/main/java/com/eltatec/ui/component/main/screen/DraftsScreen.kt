/*
 * Shows the user's draft posts, or their scheduled posts when mainViewModel.draftPostsScheduled is
 * true, in a paged layout. Whenever the collection key changes it asks the view model to load that
 * collection. The pager reopens on the page saved for that key. While the screen is shown it
 * copies the current page's first item creation date into ownPostsRibbonDate, and it clears that
 * value when the screen leaves.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.ContentBusinessTime
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

@Composable
fun DraftsScreen() {

    // The view model is scoped to the activity context, so other composables using the same owner
    // share it; the cast throws if the context is not a ViewModelStoreOwner.
    val mainViewModel = viewModel<MainViewModel>(LocalContext.current as ViewModelStoreOwner)

    val showScheduledPosts = mainViewModel.draftPostsScheduled //false: Drafts //true: Scheduled
    // Collection index 3 is used for scheduled posts and 1 for drafts, and the resulting key
    // drives the load effect and the pager.
    val currentCollectionKey = mainViewModel.collectionListKey(if(showScheduledPosts) 3 else 1)
    val currentCollection = collectionPages(mainViewModel, currentCollectionKey)
    // Lets the long-running snapshotFlow below read the newest collection without restarting its
    // effect.
    val updatedCurrentCollection = rememberUpdatedState(currentCollection)

    LaunchedEffect(currentCollectionKey) {
        if(showScheduledPosts) //if currently Scheduled
        {
            mainViewModel.loadCollection(3,
                false)
        } else //if currently Drafts
        {
            mainViewModel.loadCollection(1,
                false)
        }
    }

    // Example: a saved page of 5 with 3 pages is clamped to 2, and an empty collection gives range
    // 0..0, so the pager starts at 0.
    val startPage = mainViewModel.collectionPacking.get(currentCollectionKey)?.currentPage?:0
    val pagerState = rememberPagerState( initialPage =
        startPage.coerceIn(0, (currentCollection.size -1).coerceAtLeast(0)),
        pageCount = {
            currentCollection.size
        }
    )

    // Keeps the ribbon date in sync with the post on the current page.
    LaunchedEffect(pagerState, showScheduledPosts) {
        // Yields null when the page, its first grid item or its creation time is missing, which
        // clears the ribbon date.
        snapshotFlow { updatedCurrentCollection.value.getOrNull(pagerState.currentPage)?.gridContentList?.getOrNull(0)?.squareContent?.createTime }
            .collect { mainViewModel.ownPostsRibbonDate = it?.let { it1 ->
                ContentBusinessTime.parseDate(
                    it1
                )
            } }
    }
    // Prevents a stale ribbon date from staying visible on other screens after this one is
    // disposed.
    DisposableEffect(Unit) { onDispose { mainViewModel.ownPostsRibbonDate = null } }

    ScreenWithGradientHeader(
        horizontalPadding = 12.dp,
        header = {
            Text(
                text = stringResource(R.string.str_drafts),
                style = MaterialTheme.typography.titleLarge,
            )
        }
        ,
        content = {
                windowSize ->
            Column( 
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The empty-state text follows the same drafts or scheduled choice as the loaded
                // collection.
                DynamicLayoutView(sourcePages = currentCollection,
                    state = pagerState,
                    topPadding = windowSize,
                    key = currentCollectionKey,
                    emptyText = if(showScheduledPosts) R.string.no_upcoming_ongoing_posts else R.string.nothing_here_yet,
                )
            }
        }
    )
}
