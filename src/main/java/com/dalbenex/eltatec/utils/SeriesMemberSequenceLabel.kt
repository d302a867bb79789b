/*
 * Shows a series member's sequence as Compose text, formatted into a string resource unchanged and
 * without range checks.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal class SeriesMemberSequenceLabel(private val member: DynamicLayoutNode.SeriesMember) {

    @Composable
    operator fun invoke() {
        Text(stringResource(R.string.dynamic_layout_series_member_sequence, member.sequence))
    }
}
