package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset

/**
 * Lambdas 1 to 7 take the shared `instance` from their holder objects once, when this file's
 * properties initialize, so every caller gets the same lambda object.
 */
internal val personalPageLambda1: @Composable (() -> Unit) =
    PersonalPageScreenLambda1.instance

internal val personalPageLambda2: @Composable (() -> Unit) =
    PersonalPageScreenLambda2.instance

internal val personalPageLambda3: @Composable (() -> Unit) =
    PersonalPageScreenLambda3.instance

internal val personalPageLambda4: @Composable (() -> Unit) =
    PersonalPageScreenLambda4.instance

internal val personalPageLambda5: @Composable (() -> Unit) =
    PersonalPageScreenLambda5.instance

internal val personalPageLambda6: @Composable (() -> Unit) =
    PersonalPageScreenLambda6.instance

internal val personalPageLambda7: @Composable (() -> Unit) =
    PersonalPageScreenLambda7.instance

/**
 * The spacer's height comes from `mainRibbonContentInset()`, so it follows that inset if the inset
 * changes.
 */
internal val personalPageLambda8: @Composable (() -> Unit) =
    { Spacer(Modifier.height(mainRibbonContentInset())) }
