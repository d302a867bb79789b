/*
 * Shows a text label that opens a dropdown menu of theme colours, with the open flag and the
 * expanded row index both held by the caller in themeMenuState and selectedState. Tapping the
 * label sets the flag. The menu then lists a base-colour entry, then one row per themeColorItems
 * entry, each with a ring indicator and an animated section holding two choices. Dismissing the
 * menu clears both states, so each opening starts with every section collapsed.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcAnimatedMenuSection
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.theme.FcFontWeight
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText
import com.eltatec.ui.component.main.screen.DispatchLambda
import com.eltatec.ui.component.main.screen.ThemeColorSelectAction
import com.eltatec.ui.component.main.screen.themeColorItems

/**
 * 테마 색 드롭다운 버튼.
 *
 * 라벨을 누르면 메뉴가 열린다. 색 항목을 고르면 그 아래에 밝게/어둡게 항목이 펼쳐진다.
 */
@Composable
internal fun ThemeColorMenuButton(
    context: Context,
    model: MainViewModel,
    themeMenuState: MutableState<Boolean>,
    // 펼쳐진 색 항목의 번호. -1=닫힘.
    selectedState: MutableIntState,
) {
    // Keeps the label and the menu in one Box, so the menu is composed in the same parent as the
    // label it opens from.
    Box {
        FcText(
            text = stringResource(R.string.說明_大括號_테마_색_중괄호),
            modifier = Modifier
                .wrapContentWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) {
                    // Opening only sets the flag and leaves selectedState unchanged. Dismissal is
                    // what sets it back to -1.
                    themeMenuState.value = true
                },
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FcFontWeight.default,
            textAlign = TextAlign.Start,
            style = FcTextStyle.NORMAL.textStyle(),
        )

        // Visibility follows themeMenuState alone. The dismiss handler clears the flag and the
        // index together, so a later opening shows no expanded row.
        FcDropdownMenu(
            expanded = themeMenuState.value,
            onDismissRequest = {
                themeMenuState.value = false
                selectedState.intValue = -1
            },
            modifier = Modifier.widthIn(min = 180.dp),
        ) {
            FcDropdownMenuItem(
                text = { FcText(text = stringResource(R.string.說明_대괄호_기준색_대괄호)) },
                onClick = { DispatchLambda(model, themeMenuState as Any?, context, selectedState as Any?, 21)() },
            )
            // i is the row's index in themeColorItems, and it is the value selectedState stores.
            themeColorItems.forEachIndexed { i, item ->

                Column {
                    // Because selectedState holds a single int, only one row can be expanded at a
                    // time. For example, tapping row 2 and then row 0 stores 2 and then 0, which
                    // collapses row 2's section. Tapping an already expanded row stores the same
                    // index again, so it stays open.
                    FcDropdownMenuItem(
                        text = { FcText(text = "${item.emoji} ${stringResource(item.title)}") },
                        onClick = {
                            selectedState.intValue = i
                        },
                        trailingIcon = {
                            // 펼쳐진 항목만 안쪽 원을 채워 보여 준다.
                            val borderColor = MaterialTheme.colorScheme.outline
                            val markColor = MaterialTheme.colorScheme.primary
                            Box(
                                modifier = Modifier
                                    .size(32.dp)
                                    .clip(CircleShape)
                                    .border(
                                        width = 2.dp,
                                        color = borderColor,
                                        shape = CircleShape,
                                    ),
                                contentAlignment = Alignment.Center,
                            ) {
                                // The Canvas is always composed and only faded to alpha 0. Its 20
                                // dp size stays reserved, so the ring looks the same on every row
                                // and only the filled dot appears or disappears.
                                Canvas(
                                    modifier = Modifier.size(20.dp).alpha(if (selectedState.intValue == i) 1f else 0f),
                                ) {
                                    drawCircle(color = markColor)
                                }
                            }
                        },
                    )

                    // The section is visible only while the stored index equals this row's i. With
                    // -1 no row matches, so every section is hidden.
                    FcAnimatedMenuSection(selectedState.intValue == i) {
                        Column {
                            // 밝게 sets the text colours (kind 0) and 어둡게 the background colours
                            // (kind 1). Both then close the menu and reset the index.
                            FcDropdownMenuItem(
                                text = { FcText(text = stringResource(R.string.說明_대괄호_밝게_대괄호)) },
                                onClick = { ThemeColorSelectAction(model, item, context, themeMenuState, selectedState, 0)() },
                            )
                            // Same closing steps as 밝게.
                            FcDropdownMenuItem(
                                text = { FcText(text = stringResource(R.string.說明_대괄호_어둡게_대괄호)) },
                                onClick = { ThemeColorSelectAction(model, item, context, themeMenuState, selectedState, 1)() },
                            )
                        }
                    }
                }
            }
        }
    }
}
