/*
 * Closed set of five primary actions, each carrying one string identifier, so a when over it needs
 * no else.
 */
package com.eltatec.ui.component.main.screen

sealed interface TimelinePrimaryAction { data class Content(val code: String) : TimelinePrimaryAction; data class Thread(val code: String) : TimelinePrimaryAction; data class Conversation(val userCode: String) : TimelinePrimaryAction; data class Route(val sessionId: String) : TimelinePrimaryAction; data class Search(val code: String) : TimelinePrimaryAction }
