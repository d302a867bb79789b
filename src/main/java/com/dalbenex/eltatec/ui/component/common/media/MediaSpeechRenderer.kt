package com.dalbenex.eltatec.ui.component.common.media

/**
 * Marker interface with no members of its own.
 */
interface MediaSpeechRenderer
