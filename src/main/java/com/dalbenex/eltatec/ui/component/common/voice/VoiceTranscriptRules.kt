/*
 * Declares VoiceTranscriptRules as a singleton object with no members.
 */
package com.dalbenex.eltatec.ui.component.common.voice

object VoiceTranscriptRules
