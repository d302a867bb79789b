/*
 * Declares an empty singleton object that has no members.
 */
package com.eltatec.ui.component.main.screen

object PlanetSpotlight
