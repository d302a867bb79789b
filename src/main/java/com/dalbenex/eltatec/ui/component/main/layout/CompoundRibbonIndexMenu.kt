package com.dalbenex.eltatec.ui.component.main.layout

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DragHandle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcSpacing
import com.dalbenex.eltatec.utils.NavigationRibbonIconButton

/**
 * Menu ribbon với phần tử lớn bên trái (kèm menu chỉ số) và icon menu hành động ở bên phải.
 *
 * @param text Text hiện tại của phần tử lớn.
 * @param allTexts Danh sách tất cả option.
 * @param indexMenu Nội dung menu "Chỉ số" của phần tử lớn.
 * @param actionsMenu Nội dung menu "Hành động" ở bên phải.
 * @param onDismiss callback khi user click phần tử lớn và khi đóng menu chức năng (actionsMenu)
 */
@Composable
fun CompoundRibbonIndexMenu(
    text: String,
    allTexts: List<String>,
    indexMenu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
    actionsMenu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
    onDismiss: () -> Unit = {},
) {
    // Drives the index dropdown under the large element; at most one of the two menus is open,
    // since each opener closes the other.
    var expanded by remember { mutableStateOf(false) }
    // Drives the actions dropdown on the right, not the index menu.
    var indexExpanded by remember { mutableStateOf(false) }

    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(FcSpacing.tight),
    ) {
        // Phần tử lớn (Index)
        Box(contentAlignment = Alignment.TopStart) {
            // onDismiss runs on every click of the large element, even when the actions menu was
            // already closed.
            NavigationRibbonMenuAnchor(
                text = text,
                onClick = {
                    onDismiss()
                    indexExpanded = false
                    expanded = true
                },
                allTexts = allTexts,
            )
            // Menu cho phần tử lớn (chỉ số)
            FcDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false },
            ) {
                // Closing from inside the index menu only hides it; onDismiss is not called on
                // this path.
                indexMenu { expanded = false }
            }
        }

        // Icon menu (DragHandle)
        Box(contentAlignment = Alignment.TopStart) {
            // Opening the actions menu closes the index menu; the icon is dimmed to half alpha
            // while its menu is open.
            NavigationRibbonIconButton(
                icon = Icons.Rounded.DragHandle,
                contentDescription = stringResource(R.string.app_introduction_actions),
                onClick = {
                    expanded = false
                    indexExpanded = true
                },
                alpha = if (indexExpanded) 0.5f else 1f,
            )
            // Menu chức năng (hành động)
            FcDropdownMenu(
                expanded = indexExpanded,
                onDismissRequest = {
                    onDismiss()
                    indexExpanded = false
                },
            ) {
                // Items closing the menu call onDismiss, the same as an outside-tap dismissal.
                actionsMenu {
                    onDismiss()
                    indexExpanded = false
                }
            }
        }
    }
}

@Composable
fun RibbonPageMenuItem(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    FcDropdownMenuItem(
        text = { Text(text = text) },
        onClick = onClick,
        leadingIcon = {
            Box(
                modifier = Modifier.size(8.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The 8dp outer box stays even when unselected, so item texts line up whether or
                // not the dot is drawn.
                if (selected) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(
                                color = FcColors.navigationRibbonIcon,
                                shape = androidx.compose.foundation.shape.CircleShape
                            )
                    )
                }
            }
        }
    )
}
