/*
 * Declares an internal object that has no members.
 */
package com.dalbenex.eltatec.ui.component.main

internal object ChatPushIntentExtras
