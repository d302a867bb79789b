/*
 * Declares ExperienceMapConstants as an object with no members.
 */
package com.eltatec.ui.component.main.screen

object ExperienceMapConstants
