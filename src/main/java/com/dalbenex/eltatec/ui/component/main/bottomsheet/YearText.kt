/*
 * Renders a year number with the 年 suffix in the normal text style.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet

import androidx.compose.runtime.Composable
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.textStyle
import com.dalbenex.eltatec.utils.FcText

@Composable
internal fun YearText(year: Int) {
    FcText("${year}年", style = FcTextStyle.NORMAL.textStyle())
}
