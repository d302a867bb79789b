/*
 * Pairs each runtime permission with a title and an explanatory message that ask the user to
 * enable it in settings, so callers get both texts from one entry.
 */
package com.dalbenex.eltatec.utils

import android.Manifest

enum class PermissionType(
    val permission: String,
    val title: String,
    val message: String
) {
    CAMERA(
        Manifest.permission.CAMERA,
        "需要相机权限",
        "为了使用视频通话功能，请在设置中开启相机权限"
    ),
    RECORD_AUDIO(
        Manifest.permission.RECORD_AUDIO,
        "需要麦克风权限",
        "为了使用语音通话功能，请在设置中开启麦克风权限"
    ),
    READ_PHONE_STATE(
        Manifest.permission.READ_PHONE_STATE,
        "需要电话权限",
        "为了保证通话功能正常使用，请在设置中开启电话权限"
    ),
    ACCESS_FINE_LOCATION(
        Manifest.permission.ACCESS_FINE_LOCATION,
        "需要位置和附近设备权限",
        "为了保证蓝牙搜索功能正常使用，请在设置中开启位置和附近设备权限"
    )
}
