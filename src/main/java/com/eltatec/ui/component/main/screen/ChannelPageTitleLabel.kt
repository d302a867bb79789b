/*
 * Shows a channel page's title, read from that page's string resource for the current
 * configuration.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.ui.component.main.ChannelPageIndex

@Composable
internal fun ChannelPageTitleLabel(page: ChannelPageIndex) {
    Text(text = stringResource(page.titleRes))
}
