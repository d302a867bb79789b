package com.dalbenex.eltatec.data.exception

/**
 * An error code and its message, as AppException takes them.
 */
class Error(val key: Int, val value: String)
