/*
 * Builds the login agreement block as one column holding two document links, a full-width consent
 * button and a tappable text line. Each item reports through its own path: the first link calls
 * onTermsChecked(true), the second calls onTermsChecked(false), the button calls acceptTerms on
 * the model, and the text line calls onConsentClick directly. The class keeps only its constructor
 * values, so every invoke rebuilds the column from them.
 */
package com.dalbenex.eltatec.ui.component.login

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * All callbacks and names are fixed at construction, and invoke reads them on each composition.
 */
internal class LoginAgreementContent(
    private val termsName: String,
    private val onTermsChecked: (Boolean) -> Unit,
    private val privacyName: String,
    private val onConsentClick: () -> Unit,
    private val model: LoginViewModel
) {
    @Composable
    operator fun invoke(saving: Boolean) {
        // The 12dp spacing applies between every pair of children, including the Spacer.
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The document name is passed as a format argument to the string resource and also
            // given separately as the link's label.
            previewAgreementDocumentLink(
                text = stringResource(2131952604, termsName),
                documentLabel = termsName,
                onOpen = { onTermsChecked(true) }
            )
            // This link is built the same way as the terms link, but its open callback passes
            // false where the terms link passes true.
            previewAgreementDocumentLink(
                text = stringResource(2131952601, privacyName),
                documentLabel = privacyName,
                onOpen = { onTermsChecked(false) }
            )
            // The Spacer sits between two 12dp gaps, so the space from the second link to the
            // button is 12 + 4 + 12 = 28dp.
            Spacer(modifier = Modifier.height(4.dp))
            previewConsentButton(
                text = stringResource(2131952591),
                modifier = Modifier.fillMaxWidth(),
                onClick = { model.acceptTerms() }
            )
            // The text acts as a button with no ripple because indication is null. heightIn keeps
            // its tap target at least 48dp tall. The padding comes after clickable, so the padded
            // area also counts as part of the tap region. The remembered interaction source stays
            // the same across recompositions.
            Text(
                text = stringResource(2131953145),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        role = Role.Button,
                        onClick = onConsentClick
                    )
                    .padding(vertical = 12.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 24.sp
                )
            )
        }
    }
}
