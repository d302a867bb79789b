/*
 * Renders one full-width menu row with a body-styled text label on the left and an optional small
 * circular dot at the right end.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.toSansSerifBodyStyle

@Composable
fun CirclesIndexMenuItem(label: String, showRibbon: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.toSansSerifBodyStyle(),
        )
        // Because SpaceBetween arranges the children, this spacer only sets a minimum 88dp gap
        // between the label and the dot; when the dot is absent, the spacer becomes the last child
        // at the right edge.
        Spacer(modifier = Modifier.width(88.dp))
        if (showRibbon) {
            // An 8dp box with a circular background forms the dot, colored from
            // FcColors.navigationRibbonIcon.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(FcColors.navigationRibbonIcon, CircleShape),
            )
        }
    }
}
