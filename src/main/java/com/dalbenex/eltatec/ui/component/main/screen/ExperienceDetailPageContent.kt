/*
 * Builds one scrollable page of an experience detail screen. The page is a top spacer, then a
 * body, then a bottom spacer; the body is the play notice, a dynamic layout, or a plain name and
 * summary. The constructor holds the measurements and data, and invoke takes the selected page
 * index and picks which body to show. The top spacer's height depends on hasSideInset, and the
 * bottom spacer adds bottomInset so the last content is not covered.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.data.model.DynamicLayout
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail
import com.dalbenex.eltatec.ui.component.main.ExperiencePageIndex
import com.dalbenex.eltatec.ui.component.main.readableSideInset
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.containsContent
import com.eltatec.ui.component.main.screen.ExperiencePlayNoticeSection

internal class ExperienceDetailPageContent(
    private val hasSideInset: Boolean,
    private val sideInset: Dp,
    private val density: Density,
    private val detail: GameCatalogDetail,
    private val layout: DynamicLayout?,
    private val bottomInset: Dp,
    private val widthState: MutableIntState,
) {
    @Composable
    operator fun invoke(selectedPage: ExperiencePageIndex) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
        ) {
            // With a side inset, the gap is sideInset minus loose plus tight spacing. Otherwise
            // the pixel count in widthState is converted to dp through density, and tight spacing
            // is added. For example, at density 2.0 a widthState of 100 gives 50.dp plus tight.
            val spacerHeight: Dp = if (hasSideInset) {
                sideInset - FcSpacing.loose + FcSpacing.tight
            } else {
                with(density) { widthState.intValue.toDp() } + FcSpacing.tight
            }
            Spacer(Modifier.height(spacerHeight))
            // Only THINGS_TO_KNOW shows the play notice; every other page index falls through to
            // the layout-or-summary branch.
            if (selectedPage == ExperiencePageIndex.THINGS_TO_KNOW) {
                ExperiencePlayNoticeSection(
                    detail.playNotice,
                    Modifier.padding(
                        horizontal = readableSideInset(FcSpacing.loose),
                        vertical = FcSpacing.loose - FcSpacing.tight
                    )
                )
            } else {
                // Copying the property into a local lets the null check below smart-cast it to
                // non-null.
                val layout = layout
                // A layout that is null or has no content falls back to showing the name and
                // summary text.
                if (layout != null && layout.containsContent()) {
                    val content = ExperienceDetailLayoutContent(layout)
                    // BoxWithConstraints supplies the measured maxWidth that
                    // ExperienceDetailLayoutContent reads from its scope.
                    BoxWithConstraints(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = readableSideInset(FcSpacing.tight))
                            .clip(createSquircleShape(FcSpacing.tight))
                    ) {
                        content(this)
                    }
                } else {
                    Text(
                        text = detail.name,
                        style = MaterialTheme.typography.titleLarge
                    )
                    val summary: String = detail.summary
                    val bodyMedium: TextStyle = MaterialTheme.typography.bodyMedium
                    Text(
                        text = summary,
                        modifier = Modifier.padding(FcSpacing.loose),
                        style = bodyMedium
                    )
                }
            }
            // Tight spacing plus bottomInset keeps the last text or layout clear of whatever
            // occupies the bottom inset.
            val bottomSpacerHeight: Dp = FcSpacing.tight + bottomInset
            Spacer(Modifier.height(bottomSpacerHeight))
        }
    }
}
