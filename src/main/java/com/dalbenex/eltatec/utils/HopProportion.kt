/*
 * Declares an empty object, private so it is visible only within this file.
 */
package com.dalbenex.eltatec.utils

private object HopProportion
