/*
 * Handles a permission result (mode 0, a Boolean) or an activity result (any other mode) the same
 * way: it bumps a shared Compose counter and then refreshes the location manager. The payload is
 * only cast, never read, so a denial triggers the same refresh as a grant.
 */
package com.dalbenex.eltatec.ui.component.main.layout

import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableIntState

import com.dalbenex.eltatec.location.AppLocationManager

/**
 * 权限请求（mode 0）或页面返回结果后：计数加一并刷新定位。
 */
class LocationResultCallback(
    private val locationManager: AppLocationManager,
    private val counter: MutableIntState,
    private val mode: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (mode) {
            0 -> {
                // A value of the wrong type for the mode throws ClassCastException here, before
                // the counter changes.
                value as Boolean
                counter.intValue += 1
                locationManager.refreshState()
            }
            else -> {
                value as ActivityResult
                counter.intValue += 1
                locationManager.refreshState()
            }
        }
    }
}
