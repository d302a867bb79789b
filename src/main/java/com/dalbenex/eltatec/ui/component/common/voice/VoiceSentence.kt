/*
 * Holds one recognized text span with its start and end times in seconds.
 */
package com.dalbenex.eltatec.ui.component.common.voice

data class VoiceSentence(val start: Double, val end: Double, val text: String)
