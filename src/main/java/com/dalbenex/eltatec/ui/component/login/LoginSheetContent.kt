/*
 * Renders the bottom sheet's content: a header row with a close button and a status title, a faint
 * divider, then the legal document filling the rest. All state comes from the caller. The title
 * reads the accepted flag, and the only change made here is the close button hiding the sheet
 * through the given scope.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.ReadableLegalDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LoginSheetContent(
    legalText: String,
    agreementScroll: ScrollState,
    scope: CoroutineScope,
    legalSheetState: ModalBottomSheetState,
    agreementAccepted: MutableState<Boolean>,
    agreementDialog: MutableState<String?>,
) {
    // Taking 0.93 of the available height leaves a strip above the sheet, and
    // navigationBarsPadding keeps the bottom clear of the system navigation bar.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.93f)
                .background(MaterialTheme.colorScheme.background)
                .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The click handler cannot suspend, so hiding runs as a coroutine in the caller's
            // scope.
            IconButton(
                onClick = { scope.launch { hideModalSheet(legalSheetState) } },
                colors =
                    IconButtonDefaults.iconButtonColors(
                        contentColor = MaterialTheme.colorScheme.onBackground,
                    ),
            ) {
                closeIcon()
            }
            // The title switches between the accepted and pending strings as the flag changes. The
            // weight gives it the row's width left after the button, and the heading semantics let
            // accessibility services announce it as a heading.
            Text(
                text =
                    if (agreementAccepted.value) {
                        stringResource(R.string.login_agreements_sheet_title_accepted)
                    } else {
                        stringResource(R.string.login_agreements_sheet_title_pending)
                    },
                modifier = Modifier.weight(1f).semantics { heading() },
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
        }
        // Outline colour at 15% alpha draws a faint line between the header and the document.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
        // Weight gives the document all the height below the header and divider, so it scrolls
        // inside the sheet instead of pushing the header off. The scroll position lives in the
        // caller-owned state. The document opens its links itself.
        ReadableLegalDocument(
            text = legalText,
            scrollState = agreementScroll,
            contentPadding = PaddingValues(24.dp),
            modifier = Modifier.weight(1f),
        )
    }
}
