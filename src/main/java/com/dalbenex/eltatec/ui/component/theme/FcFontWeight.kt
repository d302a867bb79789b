package com.dalbenex.eltatec.ui.component.theme

import androidx.compose.ui.text.font.FontWeight

/** Font weight constants for the Friends Cafe Compose UI. Philosophy: FC* prefix for all custom
 * tokens.
 */
object FcFontWeight {
    /** Default body text weight. */
    val default = FontWeight.W400

    /**
     * Steps of 100 up from the W400 default: medium, semiBold, bold.
     */
    val medium = FontWeight.W500
    val semiBold = FontWeight.W600
    val bold = FontWeight.W700
}
