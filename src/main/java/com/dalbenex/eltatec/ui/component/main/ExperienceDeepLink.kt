package com.dalbenex.eltatec.ui.component.main

/**
 * Internal singleton that declares no members and holds no state.
 */
internal object ExperienceDeepLink
