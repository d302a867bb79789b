/*
 * Declares an empty singleton with no members or behaviour.
 */
package com.dalbenex.eltatec.utils

object DisplayRefreshRateController
