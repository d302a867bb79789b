/*
 * Renders the studio page as one scrolling column. The top panel shows the user's influence figure
 * and chart, and below it sits a two-by-two grid of post counts, all read from the shared
 * MainViewModel's userState. Each new userState value recomposes the body, so the number, chart
 * and counts follow the view model without any local state. Grid rows split by post type (SQUARE
 * above, PLANET_CHECKIN below), and columns split into published on the left and drafts on the
 * right. Tapping a card calls openMyPosts with the Studio origin plus the matching type and
 * isTemporary flag.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.PostType
import com.dalbenex.eltatec.ui.component.common.AnimatedNumericText
import com.dalbenex.eltatec.ui.component.common.FcBentoCorner
import com.dalbenex.eltatec.ui.component.common.FcBentoGroupBox
import com.dalbenex.eltatec.ui.component.common.FcBentoStatCard
import com.dalbenex.eltatec.ui.component.common.ScrollTransitionContainer
import com.dalbenex.eltatec.ui.component.common.rememberVerticalScrollTransitionViewport
import com.dalbenex.eltatec.ui.component.common.verticalScrollEdgeTransition
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcShadows
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.toMonospaceTextStyle

@Composable
@JvmName("StudioBody_8Feqmps")
fun StudioBody(topPadding: Dp) {
    // Scopes the view model to the current ViewModelStoreOwner, so this body gets the same
    // MainViewModel instance as other composables under that owner. The cast needs an owner in
    // composition; if there is none, it throws at runtime.
    val mainViewModel = viewModel<MainViewModel>(LocalViewModelStoreOwner.current as ViewModelStoreOwner)
    // collectAsState without an initial value requires userState to be a StateFlow. Its current
    // value is used at first composition, and each later emission recomposes this body.
    val mainUiState by mainViewModel.userState.collectAsState()
    // This one remembered viewport goes both to the container and to verticalScrollEdgeTransition
    // on the inner column, so both refer to the same scroll viewport.
    val scrollViewport = rememberVerticalScrollTransitionViewport()
    // topPadding sits outside the scroll as the container's own padding. contentPadding comes back
    // through the lambda as paddingValues and is applied inside the scrolled column. Start and end
    // both use readableSideInset(FcSpacing.pageMargin), which keeps the side insets equal.
    ScrollTransitionContainer(
        viewport = scrollViewport,
        modifier = Modifier
            .fillMaxSize()
            .padding(top = topPadding),
        contentPadding = PaddingValues(
            start = readableSideInset(FcSpacing.pageMargin),
            top = 12.dp,
            end = readableSideInset(FcSpacing.pageMargin),
            // Keeps the last cards clear of the drawer.
            bottom = FcSpacing.pageMargin + drawerVisibleHeight(),
        ),
    ) { transitionModifier, paddingValues ->
    val scrollState = rememberScrollState()

    // verticalScroll comes before padding, so the padding is part of the scrolled content. The
    // bottom inset therefore only shows once the user reaches the end, and the top 12dp scrolls
    // away with the first panel. rememberScrollState keeps the position across recompositions.
    Column(
        modifier = transitionModifier
            .verticalScroll(scrollState)
            .padding(paddingValues),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScrollEdgeTransition(
                viewport = scrollViewport,
            ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
        // animateContentSize with the spring spec eases size changes, for example when the figure
        // gains a digit or the chart changes height. Only the bottom two corners are sharp, which
        // are the ones facing the stat grid below.
        FcBentoGroupBox(
            label = {
                Text(text = stringResource(R.string.screen_studio_influence_title))
            },
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 0.dp)
                .fillMaxWidth()
                .animateContentSize(
                    animationSpec = FcMotion.springSpecWithDefaults(),
                ),
            sharpCorners = setOf(
                FcBentoCorner.BottomStart,
                FcBentoCorner.BottomEnd,
            ),
            shadow = FcShadows.layer2,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The same influence value feeds both text and value; for influence 1250, text is
                // "1250" and value is 1250.0. The monospace font keeps digit widths equal.
                // CenterEnd alignment inside an End-arranged row pins the figure to the right
                // edge.
                AnimatedNumericText(
                    text = mainUiState.influence.toString(),
                    value = mainUiState.influence.toDouble(),
                    modifier = Modifier,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.toMonospaceTextStyle(),
                    fontFamily = FontFamily.Monospace,
                    textAlign = TextAlign.Center,
                    alignment = Alignment.CenterEnd,
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Gets the record list straight from state; the surrounding row centres the chart
                // horizontally.
                InfluenceChart(
                    influenceRecords = mainUiState.influenceRecords,
                )
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Each card's width comes from weight(1f), which gives it half the width left after the
        // 8dp spacer. aspectRatio(1.318f) then derives its height from that width. For a 360dp
        // row, each card is (360 − 8) / 2 = 176dp wide and about 176 / 1.318 ≈ 133.5dp tall.
        Row(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 0.dp)
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Published SQUARE posts: isTemporary = false selects the published list. The count is
            // shown as plain toString with no digit grouping.
            FcBentoStatCard(
                label = stringResource(R.string.screen_post_published_screens_count_label),
                value = mainUiState.publishedSquareCount.toString(),
                onClick = {
                    mainViewModel.openMyPosts(
                        origin = MainViewModel.MyPostsOrigin.Studio,
                        isAnotherNetwork = false,
                        isTemporary = false,
                        postType = PostType.SQUARE,
                    )
                },
                modifier = Modifier
                    .animateContentSize(animationSpec = FcMotion.springSpecWithDefaults())
                    .weight(1f)
                    .aspectRatio(1.318f),
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Draft counterpart to the card on its left. It differs only in label, count field and
            // isTemporary = true.
            FcBentoStatCard(
                label = stringResource(R.string.screen_post_draft_screens_count_label),
                value = mainUiState.draftSquareCount.toString(),
                onClick = {
                    mainViewModel.openMyPosts(
                        origin = MainViewModel.MyPostsOrigin.Studio,
                        isAnotherNetwork = false,
                        isTemporary = true,
                        postType = PostType.SQUARE,
                    )
                },
                modifier = Modifier
                    .animateContentSize(animationSpec = FcMotion.springSpecWithDefaults())
                    .weight(1f)
                    .aspectRatio(1.318f),
            )
        }

        // Same 8dp gap as below the influence panel and between cards, so grid spacing matches
        // both vertically and horizontally.
        Spacer(modifier = Modifier.height(8.dp))

        Row(
            modifier = Modifier
                .padding(horizontal = 0.dp, vertical = 0.dp)
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // This row repeats the first with PostType.PLANET_CHECKIN. All four cards pass
            // isAnotherNetwork = false and the Studio origin.
            FcBentoStatCard(
                label = stringResource(R.string.screen_post_published_planet_checkins_count_label),
                value = mainUiState.publishedPlanetCheckinCount.toString(),
                onClick = {
                    mainViewModel.openMyPosts(
                        origin = MainViewModel.MyPostsOrigin.Studio,
                        isAnotherNetwork = false,
                        isTemporary = false,
                        postType = PostType.PLANET_CHECKIN,
                    )
                },
                modifier = Modifier
                    .animateContentSize(animationSpec = FcMotion.springSpecWithDefaults())
                    .weight(1f)
                    .aspectRatio(1.318f),
            )

            Spacer(modifier = Modifier.width(8.dp))

            // Draft planet check-ins: isTemporary = true with PLANET_CHECKIN. A change to
            // openMyPosts' parameters has to be carried into all four onClick blocks in this body.
            FcBentoStatCard(
                label = stringResource(R.string.screen_post_draft_planet_checkins_count_label),
                value = mainUiState.draftPlanetCheckinCount.toString(),
                onClick = {
                    mainViewModel.openMyPosts(
                        origin = MainViewModel.MyPostsOrigin.Studio,
                        isAnotherNetwork = false,
                        isTemporary = true,
                        postType = PostType.PLANET_CHECKIN,
                    )
                },
                modifier = Modifier
                    .animateContentSize(animationSpec = FcMotion.springSpecWithDefaults())
                    .weight(1f)
                    .aspectRatio(1.318f),
            )

        }
    }
    }
    }
}
