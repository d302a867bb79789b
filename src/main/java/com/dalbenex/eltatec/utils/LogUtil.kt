package com.dalbenex.eltatec.utils

import android.util.Log

/**
 * The app's log: each call goes to android.util.Log under its tag (or "EltaTec" when none is given).
 */
object LogUtil {
    private const val TAG = "EltaTec"

    fun d(msg: Any?) = d(TAG, msg)

    fun d(tag: String, msg: Any?) {
        Log.d(tag, msg.toString())
    }

    fun i(tag: String, msg: Any?) {
        Log.i(tag, msg.toString())
    }

    fun info(tag: String, msg: Any?) = i(tag, msg)

    fun log(tag: String, msg: Any? = null) {
        Log.i(tag, msg.toString())
    }

    fun w(msg: Any?) = warn(TAG, msg)

    fun warn(tag: String, msg: Any?) {
        Log.w(tag, msg.toString())
    }

    fun e(msg: Any?) = e(TAG, msg)

    fun e(tag: String, msg: Any?, error: Throwable? = null) {
        Log.e(tag, msg.toString(), error)
    }

    fun safeError(msg: Any?) = e(TAG, msg)
}
