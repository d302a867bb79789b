/*
 * Declares a singleton object that has no members and holds no state.
 */
package com.dalbenex.eltatec.ui.component.login

object LoginPermissionAnswers
