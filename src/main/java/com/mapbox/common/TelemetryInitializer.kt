package com.mapbox.common

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.annotation.RestrictTo

/**
 * Helper class to help initialize the telemetry service on Android.
 *
 * @hide Visibility is limited to the library itself.
 */
@RestrictTo
public object TelemetryInitializer {
    private const val TAG = "TelemetryInitializer"

    /**
     * Set of package names corresponding to Chinese app stores.
     */
    private val CHINESE_APP_STORE_PACKAGE_NAMES =
        setOf(
            "com.huawei.appmarket", // Huawei
            "com.xiaomi.market", // Xiaomi
            "com.xiaomi.mipicks", // Xiaomi
            "com.tencent.android.qqdownloader", // Tencent AppStore
            "com.oppo.market", // Oppo
            "com.heytap.market", // Oppo
            "com.bbk.appstore", // Vivo
            "com.baidu.appsearch", // Baidu
            "com.qihoo.appstore", // qihoo 360
            "com.wandoujia.phoenix2", // wandoujia
            "com.meizu.mstore", // meizu
            "com.pp.assistant", // 91
        )

    private fun getInstallerPackageName(context: Context): String? {
        val packageManager = context.packageManager
        // From API 30 the installer comes from InstallSourceInfo, and older releases only have the
        // deprecated call. Either may throw for an unknown package, which the caller catches.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION")
            packageManager.getInstallerPackageName(context.packageName)
        }
    }

    /**
     * Whether early telemetry initialization is enabled on this platform.
     *
     * @return false if the app was installed from one of the known Chinese app stores, true otherwise
     */
    @JvmStatic
    fun isEarlyTelemetryInitializationEnabledForPlatform(): Boolean {
        return try {
            val installerPackageName = getInstallerPackageName(MapboxSDKCommon.context)
            // A null installer, as for apps installed outside a store, leaves early initialization
            // enabled. Only an exact match with a listed store disables it.
            installerPackageName == null || !CHINESE_APP_STORE_PACKAGE_NAMES.contains(installerPackageName)
        } // We want to catch `Throwable` since we don't want `TelemetryInitializer`
        // to be the reason for the app to crash.
        catch (e: Throwable) {
            Log.warning("Unable to determine installer package name: ${e.message}", TAG)
            // Any failure falls back to enabled, the same result as an unlisted installer.
            true
        }
    }
}
