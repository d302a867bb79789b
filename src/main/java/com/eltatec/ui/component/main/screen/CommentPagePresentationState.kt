/*
 * Mutable holder for the current presentation; reading it before assignment throws.
 */
package com.eltatec.ui.component.main.screen

class CommentPagePresentationState {
    lateinit var presentation: CommentPagePresentation
}
