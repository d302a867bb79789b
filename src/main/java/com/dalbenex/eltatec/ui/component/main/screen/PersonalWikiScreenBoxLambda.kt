/*
 * Lays out the personal wiki screen inside a constrained box: a scrollable contents list, the
 * selected section's content animated in by id, and a floating title pill over the narrow list.
 * Widths come from a twelve-column split of the available width and are spring-animated whenever a
 * section is selected or cleared. Shared MutableState and snapshot-map holders connect the parts:
 * the list reports section bounds and the revealed title, and the overlay reads both back. Scroll
 * blocking, expansion, editing and segment state reach the list and section content through the
 * same holders.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.UserEncyclopediaItem
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.ui.component.chat.ChatUiHelpers
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PersonalPageState
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.eltatec.ui.component.main.screen.DispatchedLambda
import com.eltatec.ui.component.main.screen.GraphicsLayerLambda2
import com.eltatec.ui.component.main.screen.MainScreenStateSetter
import com.eltatec.ui.component.main.screen.MainViewModelActionLambda
import com.eltatec.ui.component.main.screen.MultiCaseFunction1
import com.eltatec.ui.component.main.screen.PlanetScreenLambda
import com.eltatec.ui.component.main.screen.WikiContentsList
import com.eltatec.ui.component.main.screen.WikiParagraphEdit
import com.eltatec.ui.component.main.screen.WikiRevealedTitle
import com.eltatec.ui.component.main.screen.WikiTitleCheckOrMapEffect
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.graphics.GraphicsLayerScope

/**
 * The MutableState and map fields are shared with the list, the section content and the overlay,
 * so a write from one part is seen by the others on the next recomposition.
 */
internal class PersonalWikiScreenBoxLambda(private val isCompact: Boolean, private val item: UserEncyclopediaItem?, private val revealedTitle: MutableState<WikiRevealedTitle?>, private val scrollBlocked: MutableState<Boolean>, private val topPadding: Dp, private val bottomPadding: Dp, private val items: List<UserEncyclopediaItem>, private val sectionBounds: SnapshotStateMap<kotlin.Int, Rect>, private val allowEdit: Boolean, private val pageState: PersonalPageState, private val user: User, private val viewModel: MainViewModel, private val context: Context, private val sectionKey: String, private val encyclopedia: List<UserEncyclopediaItem>, private val expandedIds: MutableState<List<kotlin.Int>>, private val editingFlag: MutableState<Boolean>, private val isEditingMode: Boolean, private val segmentsState: MutableState<Pair<kotlin.Int, List<WikiSegment>>?>, private val paragraphEdit: MutableState<WikiParagraphEdit?>, private val titleBounds: MutableState<Rect?>) {
    /**
     * Must run in composition with the box's constraints, since every width derives from
     * scope.maxWidth and maxHeight. It emits the list, the section content and then the overlay,
     * so the overlay draws last, on top.
     */
    @Suppress("UNCHECKED_CAST")
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Twelve columns: a 480dp box gives 40dp cells, so the list is 320dp wide (8 cells), or
        // 240dp in compact mode (6 cells), before the cap below.
        val cellWidth: Dp = scope.maxWidth / 12
        val contentsWidth: Dp = cellWidth * (if (isCompact) 6 else 8)
        // The cap keeps a loose margin on both sides, so on a narrow screen the list never exceeds
        // maxWidth minus twice FcSpacing.loose.
        val contentsTargetWidth: Dp = contentsWidth.coerceAtMost(scope.maxWidth - (FcSpacing.loose * 2))
        val contentsNarrowWidth: Dp = ChatUiHelpers.clampDpAtLeast(32.0f, cellWidth) as Dp
        // The list shrinks only when a section is open on a non-compact layout; in compact mode it
        // keeps its full width even with a section open.
        val contentsSideBySide = item != null && !isCompact
        val contentsWidthTarget by animateDpAsState(
            if (contentsSideBySide) contentsNarrowWidth else contentsTargetWidth,
            FcMotion.springSpecWithDefaults(),
            label = "wikiContentsWidth"
        )

        val contentsLeading: Dp
        // With a section open the list hugs the start edge; with none it is centered, e.g. a 480dp
        // box and 320dp list give 80dp leading, never less than the loose margin.
        if (item != null) {
            contentsLeading = FcSpacing.loose
        } else {
            val centeredLeading = ((scope.maxWidth - contentsTargetWidth) / 2f).coerceAtLeast(FcSpacing.loose)
            contentsLeading = centeredLeading
        }

        val contentsLeadingAnimated by animateDpAsState(
            contentsLeading,
            FcMotion.springSpecWithDefaults(),
            label = "wikiContentsLeading"
        )

        val maxHeight = scope.maxHeight

        val contentsModifier = Modifier
            .padding(start = contentsLeadingAnimated)
            .width(contentsWidthTarget)
            .fillMaxHeight()
            .imePadding()

        // scrollBlocked is also handed to the add-section callback below; while it is true the
        // user cannot scroll the list.
        val scrollEnabled = !scrollBlocked.value
        val scrollState = rememberScrollState()
        val finalContentModifier = contentsModifier.verticalScroll(scrollState, scrollEnabled)

        Box(finalContentModifier) {
            // Minimum height equals the viewport, so a short list is still vertically centered by
            // CenterStart; unbounded wrapContentWidth lets children measure wider than the
            // animated column instead of being squeezed.
            val heightModifier = Modifier
                .heightIn(min = maxHeight)
                .padding(top = topPadding, bottom = bottomPadding)
                .wrapContentWidth(Alignment.Start, unbounded = true)

            Box(heightModifier, contentAlignment = Alignment.CenterStart) {
                val selectedId = item?.id

                val onSettingsOpen = WikiSectionSelector(item, context, pageState, sectionKey)

                // Only the owner of the page may add entries, and only while there are fewer than 20.
                var result: Boolean

                result = user.userCode == viewModel.observableUser.userCode
                if (result) {
                    // A null encyclopedia counts as empty, so an owner with no entries may add.
                    result = (user.personalEncyclopedia ?: emptyList()).size < 20
                }

                val onEditToggle = DispatchedLambda(context, pageState, 17) as () -> Unit

                // remember keeps one setter instance across recompositions, so the callback passed
                // to the list keeps its identity.
                val onAddSection = remember { MainScreenStateSetter<Unit>(scrollBlocked, 8) }

                // These casts give the helper objects the callback shapes WikiContentsList takes;
                // they are unchecked, hence the suppression on invoke.
                val onChangeSelectedSection = WikiTitleCheckOrMapEffect(encyclopedia, viewModel, context, 0) as (UserEncyclopediaItem, String) -> Boolean

                val onChangeSelectedCover = MultiCaseFunction1(encyclopedia, 4, viewModel, context) as (String) -> Boolean

                val onChangeSelectedRemove = MainViewModelActionLambda(viewModel, expandedIds as MutableState<Any?>, 0)

                WikiContentsList(
                    items, selectedId, contentsTargetWidth, contentsNarrowWidth, contentsSideBySide,
                    revealedTitle, sectionBounds, onSettingsOpen, allowEdit, result,
                    onEditToggle, onAddSection, onChangeSelectedSection, onChangeSelectedCover, onChangeSelectedRemove
                )
            }
        }

        val gapWidth = FcSpacing.loose
        // Only compact mode takes the full target width here; on a wide layout the narrow width is
        // used whether or not a section is open. Compact at 480dp gives 240dp, so
        // contentsTotalWidth is 16dp + loose + 240dp.
        val rightGapWidth = if (!contentsSideBySide && (item != null || isCompact)) contentsTargetWidth else contentsNarrowWidth
        val contentsTotalWidth: Dp = 16.dp + (gapWidth + rightGapWidth)

        val itemId = item?.id

        // Remembered once so the spec object is not rebuilt on every recomposition; it is applied
        // to the AnimatedContent scope for each change of the selected id.
        val transitionSpec = remember { PlanetScreenLambda(8) as AnimatedContentTransitionScope<Int?>.() -> ContentTransform }


        // Keyed by the selected id, so opening, switching or closing (null) a section runs the
        // transition; each content block receives its own id, the outgoing one included while it
        // animates out.
        AnimatedContent(
            itemId,
            transitionSpec = { transitionSpec(this) as ContentTransform },
            label = "wikiSection"
        ) { sectionId ->
            WikiSectionContent(
                contentsTotalWidth,
                encyclopedia,
                editingFlag,
                maxHeight,
                topPadding,
                bottomPadding,
                isEditingMode,
                segmentsState,
                paragraphEdit,
                viewModel
            )(this, sectionId)
        }

        val revealedTitleData = revealedTitle.value
        val revealedTitleItem: UserEncyclopediaItem?
        if (revealedTitleData != null) {
            // If the revealed section was removed from encyclopedia, the lookup yields null and no
            // overlay is drawn.
            revealedTitleItem = encyclopedia.firstOrNull { it.id == revealedTitleData.sectionId }
        } else {
            revealedTitleItem = null
        }

        // Bounds come from sectionBounds, which the list fills; a section that has not reported
        // bounds yet also suppresses the overlay.
        val revealedTitleBounds: Rect? = if (revealedTitleData != null) sectionBounds.get(revealedTitleData.sectionId) else null

        // All four conditions must hold; in compact or list-only layouts the overlay is skipped,
        // and its animation state leaves composition with it.
        if (revealedTitleData != null && contentsSideBySide && revealedTitleItem != null && revealedTitleBounds != null) {
            // animateFloatAsState starts at its first target, so a new title appears at full alpha
            // at once; only a switch to leaving fades it to 0.
            val targetAlpha = if (revealedTitleData.leaving) 0.0f else 1.0f

            val alphaState = animateFloatAsState(
                targetAlpha,
                FcMotion.tweenSpecWithDefaults(),
                label = "wikiRevealedTitle"
            )

            val density = LocalDensity.current

            // Keyed on bounds and density so the offset lambda is rebuilt when the section moves
            // or density changes; lambda-form offset is read at placement.
            val titleOffset = remember(revealedTitleBounds, density) {
                MultiCaseFunction1(revealedTitleBounds, 5, density, titleBounds) as Density.() -> IntOffset
            }

            val titleModifier = Modifier
                .offset(titleOffset)
                .height(32.dp)
                .widthIn(max = contentsTargetWidth)

            // Keyed on the State object rather than its value, so the same layer lambda is kept
            // while alpha animates.
            val alphaApply = remember(alphaState) {
                GraphicsLayerLambda2(15, alphaState) as GraphicsLayerScope.() -> Unit
            }


            val titleBackgroundModifier = titleModifier
                .graphicsLayer(alphaApply)
                .background(FcColors.background, CircleShape)
                .padding(horizontal = FcSpacing.tight)

            Box(titleBackgroundModifier, contentAlignment = Alignment.Center) {
                // maxLines = 1 keeps the directory name inside the 32dp pill.
                Text(
                    text = revealedTitleItem.directory,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FcFontWeight.semiBold,
                    maxLines = 1
                )
            }
        }
    }
}
