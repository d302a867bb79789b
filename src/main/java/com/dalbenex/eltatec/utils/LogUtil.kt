package com.dalbenex.eltatec.utils

/**
 * Declares no members, so it carries no state or behaviour.
 */
object LogUtil
