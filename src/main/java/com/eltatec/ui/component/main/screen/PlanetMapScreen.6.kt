@file:JvmMultifileClass
@file:JvmName("PlanetMapScreenKt")

package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.Square
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.theme.FcRadii
import com.dalbenex.eltatec.ui.component.theme.createSquircleShape
import com.dalbenex.eltatec.utils.DynamicLayoutContent


@Composable
internal fun SquareEditActionPill(
    showSecondItem: Boolean,
    onFirstItem: () -> Unit,
    onSecondItem: () -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }

    Box {
        CheckinActionPill(
            text = stringResource(R.string.common_edit),
            onClick = { expanded = true },
        )

        FcDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            FcDropdownMenuItem(
                text = { Text(stringResource(R.string.outside_dynamic_layout_open_maker)) },
                onClick = {
                    expanded = false
                    onFirstItem()
                },
            )

            // The second item is built only when requested.
            if (showSecondItem) {
                FcDropdownMenuItem(
                    text = { Text(stringResource(R.string.square_dynamic_layout_reset_maker)) },
                    onClick = {
                        expanded = false
                        onSecondItem()
                    },
                )
            }
        }
    }
}

@Composable
internal fun SquareMapDynamicLayoutPreview(
    square: Square,
    width: Dp,
    height: Dp,
    isOwnerSquareEditAllowed: Boolean,
    onEditDynamicLayout: () -> Unit,
) {
    // A square with no dynamic layout emits nothing.
    val dynamicLayout = square.dynamicLayout ?: return

    // The preview receives twice the slot size in dp values. For example, 110.dp by 80.dp is
    // passed as 220f by 160f.
    Layout(
        content = {
            DynamicLayoutContent(
                dynamicLayout = dynamicLayout,
                modifier = Modifier.fillMaxSize(),
                fixedWidth = width.value * 2,
                fixedHeight = 2 * height.value,
                nickname = square.sysUserDto.nickname,
                isMapScreen = true,
                scaleOverride = 1f,
                onContentTap = onEditDynamicLayout,
                squarePostId = square.id,
                onOpenPost = { onEditDynamicLayout() },
            )
        },
        modifier = Modifier
            .fillMaxSize()
            .clip(createSquircleShape(FcRadii.card))
            .then(
                if (isOwnerSquareEditAllowed) {
                    Modifier
                } else {
                    // Without edit permission, the preview's semantics are cleared, so
                    // accessibility services see none of its clickable children.
                    Modifier.clearAndSetSemantics {}
                }
            ),
        measurePolicy = remember {
            // Every child gets the same constraints and is placed at the origin, so children stack
            // on top of each other. The policy is remembered so it is not rebuilt on each
            // recomposition.
            MeasurePolicy { measurables, constraints ->
                val placeables = measurables.map { it.measure(constraints) }
                // The layout takes the maximum width and height of the constraints, so the parent
                // must bound both dimensions.
                layout(constraints.maxWidth, constraints.maxHeight) {
                    placeables.forEach { it.place(0, 0) }
                }
            }
        },
    )
}
