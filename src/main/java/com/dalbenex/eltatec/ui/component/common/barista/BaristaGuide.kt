/*
 * Declares BaristaGuide as an empty singleton object with no members.
 */
package com.dalbenex.eltatec.ui.component.common.barista

object BaristaGuide
