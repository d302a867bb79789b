/*
 * Declares an empty singleton object with no members or state.
 */
package com.eltatec.ui.component.main.screen

object ActivityAreaFraming
