/*
 * An exception whose only payload is an integer resource value.
 */
package com.dalbenex.eltatec.ui.component.main

class CardImportFailure(val resource: Int) : Exception()
