/*
 * Holds one keyed piece of text and whether it should animate.
 */
package com.dalbenex.eltatec.ui.component.common

data class NumericTextSlot(val key: String, val text: String, val animated: Boolean)
