/*
 * Draws the body of a marker bubble as a full-width column: a bold primary line above a row that
 * holds dimmed secondary text and, only when extraValue is non-null, a PrecisionIndexLabel. The
 * three values are fixed when the instance is built, so each recomposition of one instance draws
 * the same content.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle

class CheckinMarkerBubbleBodyLambda(
    private val primaryText: String,
    private val secondaryText: String,
    private val extraValue: Int?
) {
    @Composable
    operator fun invoke() {
        // The vertical padding is twice gridSeam, and gridSeam also sets the gap between the
        // primary text and the row.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = FcSpacing.tight,
                    vertical = FcSpacing.gridSeam * 2
                ),
            verticalArrangement = Arrangement.spacedBy(FcSpacing.gridSeam),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = primaryText,
                style = FcTextStyle.BOLD.textStyle(),
                color = FcColors.onSurface
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Half alpha on onSurface dims this line against the primary text.
                Text(
                    text = secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                    color = FcColors.onSurface.copy(alpha = 0.5f)
                )
                // A null extraValue leaves only the secondary text in the row, with no spacer and
                // no label.
                extraValue?.let {
                    Spacer(Modifier.width(FcSpacing.extraLine))
                    // weight(1f) gives the label the width that the secondary text and spacer
                    // leave in the row.
                    PrecisionIndexLabel(
                        modifier = Modifier.weight(1f),
                        count = it
                    )
                }
            }
        }
    }
}
