/*
 * Wraps an operation's outcome as success with data, failure with an integer code, or an
 * exception, and gives each case a readable string.
 */
package com.dalbenex.eltatec.data

/**
 * Error passes nothing up, so for it data and errorCode stay null and only exception holds
 * information.
 */
sealed class ResultState<out T>(val data: T? = null, val errorCode: Int? = null) {

    //加载成功
    class Success<out T>(data: T) :
        ResultState<T>(data = data)

    //加载失败
    class Fail<out T>(errorCode: Int) :
        ResultState<T>(data = null, errorCode = errorCode)

    //系统异常
    class Error(val exception: Exception) :
        ResultState<Nothing>()


    override fun toString(): String {
        return when (this) {
            is Success<*> -> {
                return "Success[data=$data]"
            }

            is Fail<*> -> {
                "Fail[FailMessage=${errorCode}]"
            }

            is Error -> {
                "Error[exception=$exception]"
            }
        }
    }


}
