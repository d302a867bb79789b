/*
 * Provides two composable slots for the personal wiki screen: a spacer sized by
 * mainRibbonContentInset() and faint placeholder text where a hero image would go.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset
import com.dalbenex.eltatec.ui.component.theme.FcColors

internal val personalWikiLambda1: @Composable (() -> Unit) =
    { Spacer(Modifier.height(mainRibbonContentInset())) }

/**
 * copy(alpha = 0.25f) sets the alpha of onSurface to 0.25 rather than scaling it, so the text
 * stays equally faint whatever alpha onSurface has.
 */
internal val personalWikiLambda2: @Composable (() -> Unit) =
    {
        Text(
            stringResource(R.string.planet_hero_image_placeholder),
            style = MaterialTheme.typography.bodyLarge,
            color = FcColors.onSurface.copy(alpha = 0.25f),
        )
    }
