/*
 * A closed set of temporary sheet kinds, each a data-free singleton, so a when over them can be
 * exhaustive.
 */
package com.dalbenex.eltatec.ui.component.main.navigation

sealed interface TemporarySheet {
    data object ChatImageView : TemporarySheet
    data object ChatReport : TemporarySheet
    data object TextEditor : TemporarySheet
    data object VoiceRecorder : TemporarySheet
    data object ChannelSelector : TemporarySheet
}
