/*
 * Holds the composable slots for the personal page: seven labels, each a plain Text of one
 * localized string, and one spacer. The first seven top-level vals each point at the `instance` of
 * a matching single-property object, so both names refer to one lambda. The eighth is defined
 * inline. None of these lambdas takes arguments or keeps state, so what they draw depends only on
 * the string resources and the current inset.
 */
package com.dalbenex.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.mainRibbonContentInset

/**
 * Reading the matching object's instance here starts that object when this file's top-level
 * properties first load, so no second lambda is ever built.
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
 * The height is read from mainRibbonContentInset() on each composition, so the gap follows
 * whatever that function returns at that time.
 */
internal val personalPageLambda8: @Composable (() -> Unit) =
    { Spacer(Modifier.height(mainRibbonContentInset())) }

/** The personal page's menu labels, in the order the page's menus list them. */
internal object PersonalPageScreenLambda1 {
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.wiki_read_aloud)) }
}

internal object PersonalPageScreenLambda2 {
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.wiki_download_voice)) }
}

internal object PersonalPageScreenLambda3 {
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.wiki_edit_section)) }
}

internal object PersonalPageScreenLambda4 {
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.wiki_delete_section)) }
}

internal object PersonalPageScreenLambda5 {
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.wiki_confirm_delete)) }
}

internal object PersonalPageScreenLambda6 {
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.wiki_add_section)) }
}

internal object PersonalPageScreenLambda7 {
    /**
     * Like the other labels here, this Text sets no style or color, so it takes the surrounding
     * defaults.
     */
    val instance: @Composable (() -> Unit) = { Text(stringResource(R.string.select_channels)) }
}
