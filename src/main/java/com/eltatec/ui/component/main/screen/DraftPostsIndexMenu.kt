/*
 * Shows a sort-order picker whose anchor displays the current order and opens a dropdown with
 * ascending and descending entries. The boolean `checked` stands for descending. The caller owns
 * it and receives the chosen value through `onSelect`. Only the menu's open state lives here, and
 * picking an item both reports the choice and closes the menu.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenu
import com.dalbenex.eltatec.ui.component.common.FcDropdownMenuItem
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonMenuAnchor
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.toSansSerifBodyStyle

@Composable
fun DraftPostsIndexMenu(
    checked: Boolean,
    onSelect: (Boolean) -> Unit,
) {
    // The menu's open/closed state is remembered across recompositions and is not exposed to the
    // caller.
    val expanded = remember { mutableStateOf(false) }
    Box {
        // Labels are kept in ascending-then-descending order so the index matches `checked`: true
        // picks index 1 (descending), false picks index 0.
        val listString = listOf(R.string.label_asc, R.string.label_desc).map { stringResource(it) }
        NavigationRibbonMenuAnchor(
            text = listString[if (checked) 1 else 0],
            onClick = { expanded.value = true },
            allTexts = listString
        )
        FcDropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Each pair links the value sent to `onSelect` with its label, using the same
            // false-ascending, true-descending mapping as the anchor.
            listOf(
                false to R.string.label_asc,
                true to R.string.label_desc,
            ).forEach {
                FcDropdownMenuItem(
                    text = {
                        Text(
                            text = stringResource(it.second),
                            style = MaterialTheme.typography.toSansSerifBodyStyle()
                        )
                    },
                    onClick = {
                        onSelect(it.first)
                        expanded.value = false
                    },
                    leadingIcon = {
                        Box(
                            Modifier.size(8.dp)
                        ) {
                            // The outer 8dp box is always present, keeping both labels at the same
                            // indent, while the dot appears only beside the entry equal to
                            // `checked`.
                            if (checked == it.first) {
                                Box(
                                    Modifier
                                        .size(8.dp)
                                        .background(
                                            FcColors.navigationRibbonIcon,
                                            CircleShape
                                        )
                                )
                            }
                        }
                    }
                )
            }
        }
    }
}
