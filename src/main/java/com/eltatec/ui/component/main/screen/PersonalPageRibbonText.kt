/*
 * Shows a page's title as text, reading the string resource that pageTitleResId picks for the
 * given index.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.ui.component.main.PersonalPageIndex

@Composable
private fun PersonalPageRibbonText(index: PersonalPageIndex) {
    Text(
        text = stringResource(pageTitleResId(index)),
    )
}
