/*
 * Declares VoiceFileJoiner as an empty singleton object with no members or state.
 */
package com.dalbenex.eltatec.ui.component.common.voice

public object VoiceFileJoiner
