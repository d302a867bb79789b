/*
 * Pairs a required nickname string with a nullable user code string.
 */
package com.eltatec.ui.component.main.screen

data class ChannelAuthorPresentation(
    val nickname: String,
    val userCode: String?,
)
