/*
 * Draws one main-page menu row: an 8dp slot that shows a filled dot only when showBackground is
 * set, a spacer, the screen's title in the given color, and a fixed 76dp trailing gap.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing

/**
 * 主页菜单项：选中时显示的圆点、标题文字与右侧留白。
 */
internal class MainPageMenuItemContent(
    private val screen: MainScreen,
    private val color: Color,
    private val showBackground: Boolean
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The outer 8dp box is always laid out, even with no dot, so the title keeps the same
            // horizontal position whether the item is marked or not.
            Box(modifier = Modifier.size(8.dp)) {
                if (showBackground) {
                    // The dot takes the theme's ribbon icon color, not the color passed in for the
                    // text, so only the title follows the caller's color.
                    Box(
                        Modifier
                            .size(8.dp)
                            .background(FcColors.navigationRibbonIcon, CircleShape)
                    )
                }
            }
            Spacer(Modifier.width(FcSpacing.extraLine))
            Text(text = screen.text, color = color)
            // This gap is added whatever the title length, so the row is always 76dp wider than
            // dot, spacer and text together.
            Spacer(Modifier.width(76.dp))
        }
    }
}
