/*
 * Holds one close callback for code running inside this scope.
 */
package com.eltatec.ui.component.main.screen

class PublicationMenuScope(val close: () -> Unit)
