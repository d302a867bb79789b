/*
 * Carries an error code, message, log text and cause, built either from an Error's key and value
 * or from explicit values.
 */
package com.dalbenex.eltatec.data.exception

class AppException : Exception {
    var errCode: Int = 0
    var errorMsg: String = ""
    var errorLog: String? = ""
    var throwable: Throwable? = null

    constructor(error: Error, e: Throwable?) : super() {
        this.errCode = error.key
        this.errorMsg = error.value
        this.errorLog = e?.message
        this.throwable = e
    }

    constructor(errCode: Int, error: String?, errorLog: String? = "", throwable: Throwable? = null) : super(error) {
        this.errCode = errCode
        this.errorMsg = error ?: "请求失败，请稍后再试"
        // With AppException(500, null, null), errorMsg gets the fixed default text and errorLog
        // then copies that same text.
        this.errorLog = errorLog ?: errorMsg
        this.throwable = throwable
    }


}
