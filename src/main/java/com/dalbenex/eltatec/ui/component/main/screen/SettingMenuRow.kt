/*
 * Draws one full-width settings row with a text label on the left and, only when showDot is true,
 * a small dot on the right. SpaceBetween spreads the children across the row, so the dot sits at
 * the far edge.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import com.dalbenex.eltatec.ui.component.theme.toSansSerifBodyStyle

@Composable
fun SettingMenuRow(text: String, showDot: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(text = text, style = MaterialTheme.typography.toSansSerifBodyStyle())
        // Keeps at least 88 dp between the label and the dot. When there is no dot, the spacer
        // just reserves that width at the end of the row.
        Spacer(Modifier.width(88.dp))
        if (showDot) {
            // The dot is an 8 dp circle in onBackground at half alpha, drawn by giving a Box a
            // CircleShape background.
            Box(
                Modifier
                    .size(8.dp)
                    .background(MaterialTheme.colorScheme.onBackground.copy(alpha = 0.5f), CircleShape)
            )
        }
    }
}
