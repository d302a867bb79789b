/*
 * Draws a short block of muted text lines: a heading row, then four rows that each start with a
 * 4dp squircle dot. Every row's text comes from a string resource. Two rows are chosen at
 * composition time, one by whether subtitle is empty and the last by model.optionEnabled. The
 * indent parameter sets the gap before each row, and fullWidth decides whether the block fills its
 * parent or is capped at a scaled compact width. One theme colour is shared by all text and dots.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.ui.component.theme.scaledDimension
import com.dalbenex.eltatec.utils.FcText

/**
 * indent must not exceed FcSpacing.loose, because the column's top padding is loose minus indent
 * and Compose padding rejects negative values. model is only read here, never written.
 */
@Composable
fun settingCommandListItem(
    indent: Dp,
    fullWidth: Boolean,
    subtitle: String,
    model: MainViewModel
) {
    // The outline colour is read once so that every dot and label in the block matches. A theme
    // change recolours all of them together.
    val col = MaterialTheme.colorScheme.outline
    // The column subtracts indent from its top padding, and each row adds indent back. So the
    // first row still starts loose below whatever sits above. For example, with loose 16.dp and
    // indent 4.dp, the column gets 12.dp and the first row 4.dp, for 16.dp in total. Each later
    // row then sits 4.dp below the previous one. When fullWidth is false, widthIn only sets a
    // maximum, so short content can stay narrower.
    Column(
        modifier = Modifier
            .padding(top = FcSpacing.loose - indent)
            .then(if (fullWidth) Modifier.fillMaxWidth() else Modifier.widthIn(max = scaledDimension(FcSpacing.compactControlWidth))),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The heading row has only a 4dp spacer and no dot. Its text therefore starts 4dp further
        // left than the bulleted labels, which are offset by a 4dp dot plus a 4dp spacer.
        Row(
            modifier = Modifier
                .padding(top = indent)
                .fillMaxWidth()
                .animateContentSize(FcMotion.springSpecWithDefaults()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Spacer(modifier = Modifier.width(4.dp))
            FcText(
                text = stringResource(R.string.sky),
                modifier = Modifier,
                color = col,
                fontWeight = FcFontWeight.default,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // animateContentSize with the shared spring spec makes the row resize smoothly when its
        // label changes size, for example after locale or font scaling changes, instead of
        // jumping.
        Row(
            modifier = Modifier
                .padding(top = indent)
                .fillMaxWidth()
                .animateContentSize(FcMotion.springSpecWithDefaults()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The bullet is a fixed 4x4dp Surface with a squircle shape built from the control
            // radius. Its content is empty, so only the coloured shape is drawn.
            Surface(
                modifier = Modifier
                    .width(4.dp)
                    .height(4.dp)
                    .animateContentSize(FcMotion.springSpecWithDefaults()),
                shape = createSquircleShape(FcRadii.control),
                color = col,
                content = {}
            )
            Spacer(modifier = Modifier.width(4.dp))
            FcText(
                text = stringResource(R.string.title_talk_no_more),
                modifier = Modifier,
                color = col,
                fontWeight = FcFontWeight.default,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Only whether subtitle is empty matters here; the subtitle text itself is not shown. The
        // comparison is exact, so a subtitle of only spaces counts as non-empty and takes the else
        // branch.
        if (subtitle == "") {
            Row(
                modifier = Modifier
                    .padding(top = indent)
                    .fillMaxWidth()
                    .animateContentSize(FcMotion.springSpecWithDefaults()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier
                        .width(4.dp)
                        .height(4.dp)
                        .animateContentSize(FcMotion.springSpecWithDefaults()),
                    shape = createSquircleShape(FcRadii.control),
                    color = col,
                    content = {}
                )
                Spacer(modifier = Modifier.width(4.dp))
                FcText(
                    text = stringResource(R.string.carrot_toybox_vapor_no),
                    modifier = Modifier,
                    color = col,
                    fontWeight = FcFontWeight.default,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        } else {
            // This branch has the same layout as the empty-subtitle branch and differs only in its
            // resource. Switching between the two therefore changes just the label, and the row's
            // size change is animated.
            Row(
                modifier = Modifier
                    .padding(top = indent)
                    .fillMaxWidth()
                    .animateContentSize(FcMotion.springSpecWithDefaults()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    modifier = Modifier
                        .width(4.dp)
                        .height(4.dp)
                        .animateContentSize(FcMotion.springSpecWithDefaults()),
                    shape = createSquircleShape(FcRadii.control),
                    color = col,
                    content = {}
                )
                Spacer(modifier = Modifier.width(4.dp))
                FcText(
                    text = stringResource(R.string.repair_plate_snow_rope),
                    modifier = Modifier,
                    color = col,
                    fontWeight = FcFontWeight.default,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The fourth row always shows the same resource, whatever the inputs.
        Row(
            modifier = Modifier
                .padding(top = indent)
                .fillMaxWidth()
                .animateContentSize(FcMotion.springSpecWithDefaults()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier
                    .width(4.dp)
                    .height(4.dp)
                    .animateContentSize(FcMotion.springSpecWithDefaults()),
                shape = createSquircleShape(FcRadii.control),
                color = col,
                content = {}
            )
            Spacer(modifier = Modifier.width(4.dp))
            FcText(
                text = stringResource(R.string.orchid_clock_river_bead),
                modifier = Modifier,
                color = col,
                fontWeight = FcFontWeight.default,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Row(
            modifier = Modifier
                .padding(top = indent)
                .fillMaxWidth()
                .animateContentSize(FcMotion.springSpecWithDefaults()),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                modifier = Modifier
                    .width(4.dp)
                    .height(4.dp)
                    .animateContentSize(FcMotion.springSpecWithDefaults()),
                shape = createSquircleShape(FcRadii.control),
                color = col,
                content = {}
            )
            Spacer(modifier = Modifier.width(4.dp))
            // This picks one of two string resources by integer id. It uses
            // model.optionEnabled.value as read during this composition, so the label follows that
            // value each time the function recomposes.
            val ttss = if (model.optionEnabled.value) stringResource(2131952152) else stringResource(2131952857)
            FcText(
                text = ttss,
                modifier = Modifier,
                color = col,
                fontWeight = FcFontWeight.default,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
