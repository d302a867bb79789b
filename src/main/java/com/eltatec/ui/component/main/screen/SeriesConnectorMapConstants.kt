/*
 * Declares an empty constants object with no members.
 */
package com.eltatec.ui.component.main.screen

object SeriesConnectorMapConstants
