/*
 * Provides a RowScope content slot that shows only the localized OK text and never uses its row
 * receiver.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R

internal val planetGameDiscoveryLambda1: @Composable (RowScope.() -> Unit) =
    { Text(stringResource(R.string.action_ok)) }
