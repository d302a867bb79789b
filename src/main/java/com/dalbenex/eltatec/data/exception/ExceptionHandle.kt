package com.dalbenex.eltatec.data.exception

/**
 * Declares ExceptionHandle, an empty singleton object with no members.
 */
object ExceptionHandle
