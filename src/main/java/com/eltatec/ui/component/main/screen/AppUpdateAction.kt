/*
 * For kind 0, plays the forward sound and builds an ordered list of store deep links for this app,
 * then a web page last, and opens the first one that launches; if none launch it shows an "update
 * unavailable" message. The list starts with the installer store, but only if that store is in the
 * vendor table, then the stores mapped to the device brand or manufacturer. Each entry is passed
 * to UiActionFunction(context, 1), whose Boolean result says whether it launched. Any other kind
 * opens the system location settings instead.
 */
package com.eltatec.ui.component.main.screen

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.AppUpdateDestination
import com.dalbenex.eltatec.utils.UiActionFunction

import java.util.Locale

// Opens the app's store page (installer store first, then vendor stores), falling back to the website.
class AppUpdateAction(val context: Context, val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        // runCatching turns a failed installer lookup into null, so the list then has only vendor
        // stores. Brand is checked before manufacturer. distinct() drops repeats: on a honor
        // device installed from com.huawei.appmarket, the list is huawei then hihonor, not huawei
        // twice. Each store gets its own scheme: honormarket for hihonor, appmarket for huawei,
        // market for the rest. none() stops at the first destination whose launch returns true.
        0 -> { SemanticInterfaceSounds.play(context, InterfaceSoundCue.Forward); val installer = runCatching { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName else @Suppress("DEPRECATION") context.packageManager.getInstallerPackageName(context.packageName) }.getOrNull(); val pkg = context.packageName; val manu = Build.MANUFACTURER; val brand = Build.BRAND; val appMarket = mapOf("huawei" to listOf("com.huawei.appmarket"), "honor" to listOf("com.hihonor.appmarket", "com.huawei.appmarket"), "xiaomi" to listOf("com.xiaomi.market"), "redmi" to listOf("com.xiaomi.market"), "vivo" to listOf("com.bbk.appstore"), "iqoo" to listOf("com.bbk.appstore"), "oppo" to listOf("com.heytap.market", "com.oppo.market"), "realme" to listOf("com.heytap.market", "com.oppo.market"), "oneplus" to listOf("com.heytap.market", "com.oppo.market"));val destinations = appMarket.values.flatten().toSet(); val vendor = (appMarket[brand.lowercase(Locale.ROOT)] ?: appMarket[manu.lowercase(Locale.ROOT)] ?: emptyList<String>()); val markets = (listOfNotNull(installer?.takeIf { it in destinations }) + vendor).distinct();(markets.map { val scheme = when (it) { "com.hihonor.appmarket" -> "honormarket"; "com.huawei.appmarket" -> "appmarket"; else -> "market" }; AppUpdateDestination("$scheme://details?id=$pkg", it) } + AppUpdateDestination("https://www.update-portal.example", null)).run { UiActionFunction(context, 1).let { launch -> if (none { destination -> launch(destination) as Boolean }) { AppFeedback.showMessage(R.string.app_update_unavailable) } } } }
        else -> context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }
}
