/*
 * Runs once per process start to set up shared state: it preloads sound effects, records a
 * one-time security check, works out usable screen size, starts the Rive runtime and the shared
 * WebSocketClient, and starts the online-mode manager. It then caches localized labels in
 * companion fields. The lateinit companion fields are only valid after onCreate has assigned them;
 * reading one earlier throws. A process lifecycle observer and a default-network callback then
 * keep feeding foreground state and reconnect triggers into the same WebSocketClient. The class
 * also gives Coil its image loader, which uses an EXIF-aware decoder.
 */
package com.dalbenex.eltatec

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Debug
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import app.rive.runtime.kotlin.core.Rive
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.dalbenex.eltatec.data.websocket.service.OnlineModeManagerEntryPoint
import com.dalbenex.eltatec.security.AppSecurityCheckResult
import com.dalbenex.eltatec.security.AppSecurityChecker
import com.dalbenex.eltatec.security.AppSecurityIssue
import com.dalbenex.eltatec.security.AppSecurityIssueSeverity
import com.dalbenex.eltatec.security.AppSecurityIssueType
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.AppFeedbackInitCallback
import com.dalbenex.eltatec.utils.ColorPreservingExifDecoder
import com.dalbenex.eltatec.utils.SystemBars
import com.dalbenex.eltatec.utils.WebSocketClient
import dagger.hilt.android.EntryPointAccessors
import dagger.hilt.android.HiltAndroidApp
import java.io.File
import java.util.Locale

@HiltAndroidApp
class EltaTecApplication : Hilt_EltaTecApplication(), ImageLoaderFactory {

    /**
     * Process-wide values read from elsewhere in the app; every lateinit field here is assigned in
     * onCreate.
     */
    companion object {
        /**
         * Holds applicationContext, which lives as long as the process.
         */
        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
        
        lateinit var mediaPlayer: MediaPlayer
        
        /**
         * Screen width in pixels minus a 24dp margin; stays 0 until onCreate runs.
         */
        var screenWidthPixels = 0
        /**
         * Screen height in pixels minus the status bar and navigation bar heights.
         */
        var screenHeightPixels = 0
        var deviceDpi: Int = 0
        
        lateinit var locationSharingToCode: String
        lateinit var webSocketClient: WebSocketClient
        lateinit var appSecurityCheckResult: AppSecurityCheckResult
        /**
         * Unlike the lateinit fields, this is created as soon as the companion is first touched,
         * even before onCreate.
         */
        val appLoginManager = AppLoginManager()

        /**
         * Localized labels, read once in onCreate, so a later locale change does not update them.
         */
        lateinit var HOME_TAB: String
        lateinit var CIRCLES_TAB:String
        lateinit var SQUARE_TAB:String
        lateinit var PLANET_TAB:String
        lateinit var STUDIO_TAB:String
        lateinit var SETTING_TAB:String
        lateinit var COMMENTS:String
        lateinit var UNREAD_COMMENTS:String
        lateinit var CREATIONS:String
        lateinit var CHANNELS: String
        lateinit var DRAFTS: String
        lateinit var START_TASK:String
        lateinit var SQUARE_CREATE:String
        lateinit var PLANT_SIGN: String
        lateinit var NEARBY_SEARCH: String
        lateinit var SEARCH_BY_ID: String
        lateinit var MONDAY:String
        lateinit var TUESDAY:String
        lateinit var WEDNESDAY:String
        lateinit var THURSDAY:String
        lateinit var FRIDAY:String
        lateinit var SATURDAY: String
        lateinit var SUNDAY: String

        /**
         * Expected SHA-256 of the signing certificate as colon-separated hex;
         * hasTrustedCertificate trims and uppercases it before matching.
         */
        private const val APP_SIGNING_CERT_SHA256 = "92:BB:AE:D4:68:38:93:74:A7:67:00:63:6D:68:21:6C:D2:BE:8D:B8:B3:81:61:62:90:77:72:1F:3F:CF:CF:FC"

        /**
         * If any one of these paths exists, detectRooted reports the device as rooted.
         */
        private val ROOT_PATHS = listOf(
            "/system/app/Superuser.apk",
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/system/bin/.ext/su",
            "/system/usr/we-need-root/su",
            "/system/app/Kinguser.apk",
            "/data/adb/magisk",
            "/sbin/magisk",
            "/cache/magisk.log",
            "/data/adb/ksu"
        )
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext

        // distinct() keeps an asset shared by several cues from being preloaded more than once.
        InterfaceSoundCue.entries.map { cue -> cue.assetName }.distinct().forEach { assetName ->
            ShortSoundEffectPlayer.preloadAsset(context, assetName)
        }
        ShortSoundEffectPlayer.preloadAsset(context, "whoosh.mp3")

        // Computed only once per process; changes made after startup are not seen.
        appSecurityCheckResult = collectAppSecurityCheckResult()

        val displayMetrics = resources.displayMetrics
        // 状态栏高度：优先取窗口 insets，否则读取系统 dimen
        val statusBarInsets = SystemBars.findWindowInsets(context)?.getInsets(WindowInsetsCompat.Type.statusBars())
        // Window insets come first; the system dimen is the fallback, and a resource id of 0 (not
        // found) gives a height of 0.
        val statusBarHeightPx = if (statusBarInsets != null) {
            statusBarInsets.top
        } else {
            val identifier = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (identifier == 0) 0 else context.resources.getDimensionPixelSize(identifier)
        }
        // Converts pixels to dp, rounded. For example, 70px at density 2.625 is 26.67, plus 0.5
        // gives 27.17, which truncates to 27.
        val statusBarHeight = (statusBarHeightPx / context.resources.displayMetrics.density + 0.5f).toInt()
        // Kept as a float with the +0.5 added; it is truncated on the next line.
        val navigationBarHeight = SystemBars.getNavigationBarHeight(context)/ context.resources.displayMetrics.density + 0.5f
        val systemHeights = (navigationBarHeight.toInt() + statusBarHeight)
        // For example, 1080px at density 2.625 minus 63px (24dp) gives 1017; a negative result is
        // clamped to 0.
        screenWidthPixels = (displayMetrics.widthPixels - 24*displayMetrics.density).let { if (it<0) 0f else it }.toInt()
        // The bar heights are converted to dp and back again. For example, with bars of 24 and 48
        // dp at density 2.625, 2400 minus 189 gives 2211, so rounding in dp can shift the result
        // by a pixel or two.
        screenHeightPixels = (displayMetrics.heightPixels - systemHeights * displayMetrics.density).let { if (it<0) 0f else it }.toInt()
        deviceDpi = displayMetrics.densityDpi
        // Registers the feedback callback only for the first host application.
        if (AppFeedback.hostApplication == null) {
            AppFeedback.hostApplication = this
            registerActivityLifecycleCallbacks(AppFeedbackInitCallback())
        }
        
        Rive.init(context)
        webSocketClient = WebSocketClient.getInstance()
        // The Hilt entry point is available here because super.onCreate() has already run.
        EntryPointAccessors.fromApplication(this, OnlineModeManagerEntryPoint::class.java)
            .getOnlineModeManager()
            .start()
        // An empty string means no sharing code has been set.
        locationSharingToCode = ""
        HOME_TAB = getString(R.string.tab_home)
        CIRCLES_TAB = getString(R.string.tab_circles)
        SQUARE_TAB = getString(R.string.tab_square)
        PLANET_TAB = getString(R.string.tab_planet)
        STUDIO_TAB = getString(R.string.tab_studio)
        SETTING_TAB = getString(R.string.tab_setting)
        COMMENTS = getString(R.string.tab_comment)
        UNREAD_COMMENTS = getString(R.string.tab_unread_comment)
        CREATIONS = getString(R.string.tab_creation)
        CHANNELS = getString(R.string.tag_channels)
        DRAFTS = getString(R.string.tab_draft)
        START_TASK = getString(R.string.start_the_task)
        SQUARE_CREATE = getString(R.string.create_a_square)
        PLANT_SIGN = getString(R.string.plant_sign)
        NEARBY_SEARCH = getString(R.string.nearby_search)
        SEARCH_BY_ID = getString(R.string.search_by_id)
        MONDAY = getString(R.string.monday)
        TUESDAY = getString(R.string.tuesday)
        WEDNESDAY = getString(R.string.wednesday)
        THURSDAY = getString(R.string.thursday)
        FRIDAY = getString(R.string.friday)
        SATURDAY = getString(R.string.saturday)
        SUNDAY = getString(R.string.sunday)

        // 监听应用前后台切换
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // Process-level start and stop, not per-activity, set the client's foreground flag.
            override fun onStart(owner: LifecycleOwner) {
                webSocketClient.appForegroundState = true
            }

            override fun onStop(owner: LifecycleOwner) {
                webSocketClient.appForegroundState = false
            }
        })

        // 网络可用时重置重连计数并尝试重连
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Each new default network resets the retry count, so reconnect attempts start
                // over.
                webSocketClient.reconnectAttempts = 0
                // Reconnects only when the client is enabled, has a socket, and is neither
                // connected nor connecting, so no second connection is started.
                if (webSocketClient.enabled
                    && webSocketClient.activeSocket != null
                    && !webSocketClient.isConnected
                    && !webSocketClient.isConnecting
                ) {
                    webSocketClient.reconnectNow()
                }
            }
        })
    }

    /**
     * Coil calls this to build its singleton loader.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .components {
                add(
                    ColorPreservingExifDecoder.Factory()
                )
            }
            .build()
    }

    /**
     * mutableSetOf keeps insertion order and drops duplicates. A package or signature mismatch is
     * BLOCKING; every other finding is a WARNING.
     */
    private fun collectAppSecurityCheckResult(): AppSecurityCheckResult {
        val issues = mutableSetOf<AppSecurityIssue>()

        if (packageName != "com.dalbenex.eltatec") {
            issues += AppSecurityIssue(
                type = AppSecurityIssueType.PACKAGE_NAME_MISMATCH,
                severity = AppSecurityIssueSeverity.BLOCKING
            )
        }

        if (!hasTrustedCertificate(APP_SIGNING_CERT_SHA256)) {
            issues += AppSecurityIssue(
                type = AppSecurityIssueType.SIGNATURE_MISMATCH,
                severity = AppSecurityIssueSeverity.BLOCKING
            )
        }

        if (detectRooted()) {
            issues += AppSecurityIssue(
                type = AppSecurityIssueType.ROOT_DETECTED,
                severity = AppSecurityIssueSeverity.WARNING
            )
        }

        if (detectEmulator()) {
            issues += AppSecurityIssue(
                type = AppSecurityIssueType.EMULATOR_DETECTED,
                severity = AppSecurityIssueSeverity.WARNING
            )
        }

        // Triggers whether a debugger is already attached or the app is waiting for one.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
            issues += AppSecurityIssue(
                type = AppSecurityIssueType.DEBUGGER_ATTACHED,
                severity = AppSecurityIssueSeverity.WARNING
            )
        }

        // Tests the manifest's debuggable bit.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            issues += AppSecurityIssue(
                type = AppSecurityIssueType.DEBUGGABLE_BUILD,
                severity = AppSecurityIssueSeverity.WARNING
            )
        }

        return AppSecurityCheckResult(issues.toList())
    }

    /**
     * An empty expected value returns false. Any exception while reading the signing hashes also
     * gives false. The match is plain string membership, so the returned hashes must use the same
     * uppercase, colon-separated form.
     */
    private fun hasTrustedCertificate(trustedHash: String): Boolean {
        val normalizedExpected = trustedHash.trim().uppercase(Locale.US)
        if (normalizedExpected.isEmpty()) return false

        return runCatching {
            val actualHashes = AppSecurityChecker.getSigningCertificateHashes(this)
            normalizedExpected in actualHashes
        }.getOrDefault(false)
    }

    private fun detectRooted(): Boolean {
        // A build tagged with test-keys counts as rooted without checking any files.
        if (Build.TAGS?.contains("test-keys") == true) return true

        return ROOT_PATHS.any { path -> File(path).exists() }
    }

    /**
     * Each Build field is lowercased using the US locale, and a single matching rule is enough to
     * return true; for example, hardware "ranchu" matches.
     */
    private fun detectEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT.lowercase(Locale.US)
        val model = Build.MODEL.lowercase(Locale.US)
        val manufacturer = Build.MANUFACTURER.lowercase(Locale.US)
        val brand = Build.BRAND.lowercase(Locale.US)
        val device = Build.DEVICE.lowercase(Locale.US)
        val product = Build.PRODUCT.lowercase(Locale.US)
        val hardware = Build.HARDWARE.lowercase(Locale.US)

        return fingerprint.startsWith("generic") ||
            fingerprint.contains("emulator") ||
            fingerprint.contains("sdk_gphone") ||
            model.contains("emulator") ||
            model.contains("android sdk built for") ||
            manufacturer.contains("genymotion") ||
            (brand.startsWith("generic") && device.startsWith("generic")) ||
            product.contains("sdk") ||
            product.contains("emulator") ||
            hardware.contains("goldfish") ||
            hardware.contains("ranchu")
    }
}
