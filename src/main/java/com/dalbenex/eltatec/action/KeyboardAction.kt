/*
 * Declares KeyboardAction, an empty marker interface with no members.
 */
package com.dalbenex.eltatec.action

interface KeyboardAction
