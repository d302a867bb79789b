/*
 * Hosts the whole app in one activity and routes everything that reaches it: login results, chat
 * push taps, share links for events and experiences, RTC call media and permission answers. After
 * onCreate passes the security gate, startBehindGate sets up notification channels, system bars
 * and LiveData observers that call the on… handlers. Chat and calls go through chatCoordinator and
 * rtcRuntime, which share chatViewModel's session state. A chat push tap is stored as pending
 * data, then retried on a coroutine until the user and the conversation are loaded. Compose
 * content is swapped through setAppContent, while the permission and security dialogs are driven
 * by mutable state fields.
 */
package com.dalbenex.eltatec.ui.component.main

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.TextureView
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.Crossfade
import androidx.compose.material3.AlertDialog as ComposeAlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import com.igexin.sdk.PushManager
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.local.LocalData
import com.dalbenex.eltatec.data.model.ChatPushIntentData
import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.location.LocationDiagnostics
import com.dalbenex.eltatec.security.AppSecurityIssue
import com.dalbenex.eltatec.security.AppSecurityIssueType
import com.dalbenex.eltatec.service.AppBackgroundNotificationService
import com.dalbenex.eltatec.service.EventReminderScheduler
import com.dalbenex.eltatec.service.GameActivityNotifications
import com.dalbenex.eltatec.service.LocationSharingService
import com.dalbenex.eltatec.ui.component.chat.ChatCallIntimacyReport
import com.dalbenex.eltatec.ui.component.chat.ChatCallMedia
import com.dalbenex.eltatec.ui.component.chat.ChatCoordinator
import com.dalbenex.eltatec.ui.component.chat.ChatPlatform
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.chat.ChatRtcEvent
import com.dalbenex.eltatec.ui.component.chat.ChatRtcRuntime
import com.dalbenex.eltatec.ui.component.chat.ChatViewModel
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.login.LoginFormState
import com.dalbenex.eltatec.ui.component.login.LoginResult
import com.dalbenex.eltatec.ui.component.login.LoginViewModel
import com.dalbenex.eltatec.ui.component.login.setLoginActivityContent
import com.dalbenex.eltatec.ui.component.login.UnsupportedAppVersionScreen
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import com.dalbenex.eltatec.ui.component.theme.FriendscafeandroidTheme
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue
import com.dalbenex.eltatec.ui.component.theme.ShortSoundEffectPlayer
import com.dalbenex.eltatec.ui.component.theme.SolarThemeController
import com.dalbenex.eltatec.ui.component.theme.sanitizeCoordinates
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.GetuiPushHelper
import com.dalbenex.eltatec.utils.LogUtil
import com.dalbenex.eltatec.utils.MapboxInitHelper
import com.dalbenex.eltatec.utils.MapboxWarmupManager
import com.dalbenex.eltatec.utils.PermissionType
import com.dalbenex.eltatec.utils.WebSocketClient
import dagger.hilt.android.AndroidEntryPoint
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.video.VideoCanvas
import io.agora.rtc2.video.VideoEncoderConfiguration
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.time.Instant
import javax.inject.Inject
import com.dalbenex.eltatec.ui.component.main.layout.MainTabRow
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), ChatPlatform {

    // 全局 MediaPlayer 实例，用于音频播放管理
    private var ownedMediaPlayer: MediaPlayer? = null

    // WebSocket 事件处理器，用于初始化和管理实时通信
    private var webSocketHandler: WebSocketHandler? = null

    /**
     * The four ViewModels are scoped to this activity, so they survive configuration changes, and
     * the coordinator, the RTC runtime and the WebSocket handler all share these same instances.
     */
    val loginViewModel: LoginViewModel by viewModels()
    val mainViewModel: MainViewModel by viewModels()
    val chatViewModel: ChatViewModel by viewModels()
    val planetViewModel: PlanetViewModel by viewModels()

    /**
     * Current screen lambda; the Crossfade in setAppContent reads this state, so assigning a new
     * lambda animates to the new screen without calling setContent again.
     */
    private var appContent by mutableStateOf<(@Composable () -> Unit)?>(null)
    /**
     * Set once the Compose host has been installed, so later setAppContent calls only swap
     * appContent.
     */
    private var appContentHostInstalled = false
    /**
     * One TextureView per remote uid, shared by setupRemoteVideo, which binds it to the engine,
     * and remoteVideoView, which hands it to the UI, so both sides use the same view; leaveChannel
     * empties it.
     */
    private val remoteTextureViews = mutableMapOf<Int, TextureView>()

    /**
     * Chat push data waiting to be routed; it is cleared only after a successful route, so failed
     * attempts keep it for a later retry or for onUserLoaded.
     */
    private var pendingNotificationIntentData: ChatPushIntentData? = null
    /**
     * Counts retries since the latest notification; retryPendingNotification stops at 5.
     */
    private var pendingNotificationRetryCount = 0
    /**
     * At most one processing coroutine runs, because schedulePendingNotificationProcessing cancels
     * the previous one before it launches a new one.
     */
    private var pendingNotificationJob: Job? = null
    /**
     * Message id of the last push that was routed; handleNotificationIntent drops a repeat of that
     * id, for example the same intent delivered again.
     */
    private var lastHandledNotificationMessageId: String? = null
    /**
     * Watchdog coroutine from onLocalVideoMuteClicked; each new call cancels it before anything
     * else.
     */
    private var localCameraStartJob: Job? = null

    /**
     * Hides the chat permission description only when camera, phone state and microphone are all
     * granted; if any one is missing, the flag is left as it is.
     */
    private fun isShowChatPermissionDescription() {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED &&                         //读取手机通话状态
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED &&
            //录音
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Only reached when all three checks pass, so a partial grant never hides the
            // description.
            mainViewModel.setShowChatPermissionDescription(false)
        }
    }


    /**
     * Handles every permission request this activity makes. Only granted entries act: each grant
     * applies the matching call-media toggle or listener at once, because the user asked for that
     * action before the request went out.
     */
    val activityResultLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
            for (entry in map.entries){
                // Denied entries are ignored here; denial feedback comes from the rationale
                // dialogs in the checkSelfPermission… methods.
                if (entry.value){
                    when(entry.key){
                        Manifest.permission.RECORD_AUDIO -> {
                            // Flips the stored microphone state, tells the intimacy tracker, and
                            // applies the new state to the engine, in that order, so the report
                            // and the engine both see the flipped value.
                            chatViewModel.updateFriendVideoCallState(!chatViewModel.callState)
                            reportManualCallMediaChange(ChatCallMedia.Voice, chatViewModel.callState)
                            onLocalAudioMuteClicked(chatViewModel.callState)
                            //必要说明
                            checkSelfPermissionReadPhoneState()
                            isShowChatPermissionDescription()
                        }

                        Manifest.permission.CAMERA -> {
                            // Same toggle, report and apply sequence as the microphone, using the
                            // local preview state.
                            chatViewModel.updateLocalPreviewState(!chatViewModel.localViewState)
                            reportManualCallMediaChange(ChatCallMedia.Video, chatViewModel.localViewState)
                            onLocalVideoMuteClicked(chatViewModel.localViewState)
                            //必要说明
                            isShowChatPermissionDescription()
                        }

                        // With phone state granted, the call-state listener can be registered;
                        // addTelephonyListen ignores a second registration.
                        Manifest.permission.READ_PHONE_STATE -> {
                            //来电监听
                            addTelephonyListen()
                            //必要说明
                            isShowChatPermissionDescription()
                        }
                    }
                }
            }
        }

    /**
     * Non-null while the Compose permission dialog is shown; MainScreenWithDialog reads it.
     */
    private val permissionDialogState = mutableStateOf<PermissionType?>(null)

    /**
     * Confirm callback for the dialog now shown; each showPermissionDialogInCompose call replaces
     * it.
     */
    private var permissionDialogPositiveClick: () -> Unit = {}

    /**
     * Permission types whose dialog is open; both the classic and the Compose dialog paths check
     * it, so a type never gets two dialogs at once.
     */
    private val currentShowingPermissionDialogs = mutableSetOf<PermissionType>()

    /**
     * Last known signed-in user. It is set by waitForCurrentUserReady and onUserLoaded, and it
     * supplies the account for joining RTC and starting a conversation.
     */
    private var user = User()

    /**
     * Created on first use, because prepareThemeForPresentation reads it before super.onCreate and
     * again on each onStart.
     */
    private val presentationLocalData by lazy { LocalData() }


    /**
     * Built lazily on first use, by which point the ViewModels can be used. It receives this
     * activity as its ChatPlatform, so its media calls come back to setAudioEnabled, attachVideo
     * and the other overrides, and presence changes go to planetViewModel.
     */
    val chatCoordinator by lazy {
        ChatCoordinator(
            applicationContext,
            mainViewModel,
            chatViewModel,
            EltaTecApplication.webSocketClient,
            this,
            planetViewModel::onConversationPresenceChanged
        )
    }

    /**
     * The RTC runtime reads the camera preview generation through a lambda, so it always sees the
     * current value; it runs its callbacks on the UI thread and sends engine events to onRtcEvent,
     * which forwards them to the coordinator.
     */
    val rtcRuntime: ChatRtcRuntime by lazy {
        ChatRtcRuntime(
            chatViewModel.rtcSession,
            { chatViewModel.cameraPreviewGeneration },
            { action: () -> Any? -> runOnUiThread { action() } },
            ::onRtcEvent
        )
    }

    /**
     * The coordinator owns the channel name; this getter lets token handling and joins read the
     * current value each time.
     */
    private val rtcChannelName: String
        get() = chatCoordinator.rtcChannelName

    @Inject
    lateinit var gameNotifications: GameActivityNotifications

    /**
     * Only the first call installs setContent; later calls just replace appContent. Inside, the
     * status value 2 switches the whole window to the unsupported-version screen, and the
     * LaunchedEffect then leaves any RTC channel once.
     */
    internal fun setAppContent(content: @Composable () -> Unit) {
        appContent = content
        if (appContentHostInstalled) return
        appContentHostInstalled = true
        setContent {
            if (loginViewModel.appVersionStatus != 2) {
                Crossfade(
                    targetState = appContent,
                    animationSpec = FcMotion.tweenSpec(FcMotion.Movement.Medium),
                    label = "LoginMainTransition"
                ) { screen ->
                    screen?.invoke()
                }
            } else {
                LaunchedEffect(Unit) {
                    leaveChannel()
                }
                FriendscafeandroidTheme {
                    UnsupportedAppVersionScreen()
                }
            }
        }
    }

    fun setTempText(value: String) {
        chatViewModel.conversation.lastTypingText = value
    }

    fun getTempText(): String {
        return chatViewModel.conversation.lastTypingText
    }

    /** The one call-state listener this activity registers, unregistered in onDestroy. */
    private var callStateListener: Any? = null

    /**
     * Registers a single call-state listener, with the API chosen by SDK level. On Android 12 (S)
     * and later it is a TelephonyCallback run on the main executor; before that it is a
     * PhoneStateListener. Both cases call chatCoordinator.onCallInterrupted when a call is ringing
     * or off hook. The listener is kept in callStateListener so that onDestroy can unregister it
     * with the same SDK check.
     */
    private fun addTelephonyListen() {
        // Guards against double registration, since the permission result and the
        // telephonyListenEnabled observer can both call this.
        if (callStateListener != null) return
        // Uses the application context, so the registration does not hold this activity's context.
        val wm = EltaTecApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            wm.registerTelephonyCallback(
                EltaTecApplication.context.mainExecutor,
                object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) {
                        //来电响铃
                        if (state == TelephonyManager.CALL_STATE_RINGING) {
                            chatCoordinator.onCallInterrupted()
                        } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            //通话中
                            chatCoordinator.onCallInterrupted()
                        }
                    }
                }.also { callStateListener = it })
        } else {
            wm.listen(object : PhoneStateListener() {
                @Deprecated("Deprecated in Java")
                override fun onCallStateChanged(state: Int, incomingNumber: String?) {
                    //来电响铃
                    if (state == TelephonyManager.CALL_STATE_RINGING) {
                        chatCoordinator.onCallInterrupted()
                    } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                        //通话中
                        chatCoordinator.onCallInterrupted()
                    }
                }
            }.also { callStateListener = it }, PhoneStateListener.LISTEN_CALL_STATE)
        }
    }

    private fun applyPresentationWindowBackground() {
        window.setBackgroundDrawable(ColorDrawable(FcColors.background.toArgb()))
    }

    /**
     * Reads the orientation from a resource, so it can differ by configuration, and assigns it
     * only when it differs, because setting requestedOrientation may recreate or reconfigure the
     * activity.
     */
    private fun applyScreenOrientation() {
        val requestedOrientation = resources.getInteger(R.integer.presentation_screen_orientation)
        if (this.requestedOrientation != requestedOrientation) {
            this.requestedOrientation = requestedOrientation
        }
    }

    /**
     * Picks the blocking or the warning prefix to match the dialog, then appends one localized
     * label per issue in list order.
     */
    private fun buildSecurityDialogMessage(context: Context, dialogState: SecurityDialogState): String {
        val prefix = context.getString(
            if (dialogState.blocking) {
                R.string.dialog_security_block_message
            } else {
                R.string.dialog_security_warning_message
            }
        )
        val issueLabels = dialogState.issues.joinToString("", "") { issue ->
            securityIssueLabel(context, issue)
        }
        return prefix + "" + issueLabels
    }

    /**
     * The when covers every AppSecurityIssueType, so adding a new type makes this fail to compile
     * until a label is added.
     */
    private fun securityIssueLabel(context: Context, issue: AppSecurityIssue): String {
        return when (issue.type) {
            AppSecurityIssueType.PACKAGE_NAME_MISMATCH -> context.getString(R.string.dialog_security_issue_package_name_mismatch)
            AppSecurityIssueType.SIGNATURE_MISMATCH -> context.getString(R.string.dialog_security_issue_signature_mismatch)
            AppSecurityIssueType.ROOT_DETECTED -> context.getString(R.string.dialog_security_issue_root)
            AppSecurityIssueType.EMULATOR_DETECTED -> context.getString(R.string.dialog_security_issue_emulator)
            AppSecurityIssueType.DEBUGGER_ATTACHED -> context.getString(R.string.dialog_security_issue_debugger_attached)
            AppSecurityIssueType.DEBUGGABLE_BUILD -> context.getString(R.string.dialog_security_issue_debuggable_build)
        }
    }

    /**
     * Returns true when any current output device is a wired headset, wired headphones, or a
     * Bluetooth SCO or A2DP device; it scans the outputs and stops at the first match.
     */
    internal fun checkIsWired():Boolean{
        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
        for (device in devices) {
            val type = device.type
            if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                    || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                    || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Null or empty gives ""; otherwise the value is URL-decoded as UTF-8, so "a%20b" and "a+b"
     * both become "a b". A bad escape such as "%zz" throws IllegalArgumentException, and then the
     * raw value is returned unchanged.
     */
    private fun decodeIntentValue(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        return try {
            URLDecoder.decode(value, StandardCharsets.UTF_8.toString())
        } catch (error: IllegalArgumentException) {
            LogUtil.log(LOG_TAG, error.message)
            value
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    private fun doDelayed(){
        // The conversation owns the delay and the job; onRestart and onDestroy cancel it through
        // cancelBackgroundTransition, so onAppBackgrounded runs only if the app stays stopped.
        chatViewModel.conversation.scheduleBackgroundTransition(lifecycleScope) { onAppBackgrounded() }
    }

    /**
     * Marks presence as backgrounded over the socket, then starts the background notification
     * service; onRestart stops it again.
     */
    fun onAppBackgrounded() {
        chatCoordinator.updatePresence("APP IN THE BACKGROUND",false)
        val serviceIntent = Intent(this, AppBackgroundNotificationService::class.java)
        startService(serviceIntent)
    }

    /**
     * Music stream volume as a fraction of its maximum; for example, level 6 of 15 gives 0.4.
     */
    internal fun getVolume(): Double {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        return curVolume.toDouble() / maxVolume.toDouble()
    }

    /**
     * Parses a VIEW intent in two passes. The first pass looks for an https event link on the
     * share host, a path of exactly "/event/<code>" and a code that EventDeepLink accepts. If none
     * is found, the second pass looks for an experience shop link, either on the https host or
     * through the custom scheme. The first code that is found starts a share load with its kind;
     * otherwise the link is logged and ignored.
     */
    private fun handleExperienceDeepLink(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val eventDataString = intent.dataString
        val eventCode: String? = run {
            // A string that cannot be parsed gives null; links with user info or an explicit port
            // are rejected, so only the default https port is accepted.
            val uri = eventDataString?.let { runCatching { URI(it) }.getOrNull() } ?: return@run null
            if (!uri.scheme.equals("https", ignoreCase = true) ||
                !uri.host.equals("www.cafe-share.example", ignoreCase = true) ||
                uri.userInfo != null ||
                uri.port != -1
            ) {
                return@run null
            }
            // "/event/abc/" loses its trailing slash and splits into ["", "event", "abc"]: three
            // parts with an empty first part, so "abc" is checked. "/x/event/abc" gives four parts
            // and is rejected.
            val segments = (uri.path ?: "").removeSuffix("/").split('/')
            if (segments.size != 3 || segments[0].isNotEmpty() || !segments[1].equals("event", ignoreCase = true)) {
                return@run null
            }
            segments[2].trim().takeIf { EventDeepLink.isValidCode(it) }
        }
        if (eventCode != null) {
            mainViewModel.eventShare.beginLoad(eventCode, ShareLinkKind.EVENT)
            return
        }
        val experienceDataString = intent.dataString
        val shareCode: String? = run {
            if (experienceDataString == null || experienceDataString.isBlank()) return@run null
            val uri = runCatching { URI(experienceDataString) }.getOrNull() ?: return@run null
            if (uri.userInfo != null || uri.port != -1) return@run null
            val path = uri.path
            // 路径必须以 "/" 开头，不允许出现空的路径段
            val segments = if (path != null && path.startsWith('/') && !(path.length > 1 && path.contains("//"))) {
                path.removeSuffix("/").removePrefix("/").split('/').takeIf { parts -> parts.none { it.isBlank() } }
            } else {
                null
            } ?: return@run null
            // https form: "/city-explorer/shop/CODE" gives three segments. Custom-scheme form: the
            // host is city-explorer and the path is "/shop/CODE", so two segments. The "shop"
            // match is case-insensitive only in the https form.
            val rawCode = when {
                uri.scheme.equals("https", ignoreCase = true) &&
                    uri.host.equals("www.cafe-share.example", ignoreCase = true) &&
                    segments.size == 3 &&
                    segments[0].equals("city-explorer", ignoreCase = true) &&
                    segments[1].equals("shop", ignoreCase = true) -> segments[2]

                uri.scheme.equals("eltatec", ignoreCase = true) &&
                    uri.host.equals("city-explorer", ignoreCase = true) &&
                    segments.size == 2 &&
                    segments[0] == "shop" -> segments[1]

                else -> return@run null
            }
            val code = rawCode.trim()
            // Limit is counted in code points, so 32 emoji pass even though their UTF-16 length is
            // 64.
            if (code.isEmpty() || code.codePointCount(0, code.length) > 32) return@run null
            if (code.any { it == '\\' || Character.isISOControl(it) }) return@run null
            code
        }
        if (shareCode == null) {
            LogUtil.log(LOG_TAG, intent.dataString)
            return
        }
        // Already trimmed and non-empty by the checks above, so this trim and check change nothing
        // for codes that reach here.
        val trimmedCode = shareCode.trim()
        if (trimmedCode.isNotEmpty()) {
            mainViewModel.eventShare.beginLoad(trimmedCode, ShareLinkKind.EXPERIENCE)
        }
        LogUtil.log(LOG_TAG)
    }

    /**
     * Takes a non-blank game session id from the extras, then removes the extra, so a later read
     * of the same intent, such as the one kept by setIntent, does not queue the session again.
     */
    private fun handleGameActivityNotification(intent: Intent?) {
        val sessionId = intent?.getStringExtra("game_activity_session_id")
            ?.takeIf { it.isNotBlank() }
            ?: return
        intent.removeExtra("game_activity_session_id")
        mainViewModel.setPendingGameActivitySessionId(sessionId)
    }

    /**
     * Sends the failure with the preview generation captured when the camera was started; the
     * coordinator receives that value, not the current one.
     */
    private fun handleLocalCameraFailure(generation: Long) {
        chatCoordinator.onCameraFailed(generation)
    }

    /**
     * Returns false when the app is blocked; the security gate then replaces the content, and
     * onCreate stops before startBehindGate. Warning issues only set the dialog state, and startup
     * continues.
     */
    private fun initializeSecurityChecks(): Boolean {
        val securityCheckResult = EltaTecApplication.appSecurityCheckResult
        if (securityCheckResult.shouldBlock) {
            securityDialogState.value = SecurityDialogState(
                issues = securityCheckResult.blockingIssues,
                blocking = true
            )
            showSecurityGate()
            return false
        }
        if (securityCheckResult.warningIssues.isNotEmpty()) {
            securityDialogState.value = SecurityDialogState(
                issues = securityCheckResult.warningIssues,
                blocking = false
            )
        }
        return true
    }

    /**
     * Type 1 compares the group code of the open chat; any other type is treated as a single chat
     * and compares the contact's user code. Both also require that the open chat has the same
     * type.
     */
    private fun isCurrentConversation(type: Int, code: String): Boolean {
        if (type == 1) {
            return mainViewModel.startChat.type == 1 &&
                mainViewModel.startChat.group?.groupCode == code
        }
        return mainViewModel.startChat.type == 0 &&
            mainViewModel.startChat.contactUser.userCode == code
    }

    /**
     * Does nothing unless chatViewModel already holds a session for this channel. If the engine
     * cannot be used, the user gets feedback. The join happens only when the runtime's generation
     * tracker has the channel. In every path past the checks, the stored microphone and camera
     * states are applied again, so the engine matches the UI after joining.
     */
    private fun joinChannel(userId:String, channelName: String, token: String) {
        if (chatViewModel.rtcSession[channelName] == null) return
        if (!rtcRuntime.available) {
            showCallUnavailableFeedback()
            return
        }
        val runtime = rtcRuntime
        if (runtime.sessionGeneration[channelName] != null) {
            val options = ChannelMediaOptions()
            // Communication profile with the broadcaster role, so this user sends and receives
            // media.
            options.channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION
            options.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER
            runtime.engine?.joinChannelWithUserAccount(token, channelName, userId, options)
            // Asks the engine to report speaker volumes every 200 ms.
            runtime.engine?.enableAudioVolumeIndication(200, 3, false)
        }
        onLocalAudioMuteClicked(chatViewModel.callState)
        onLocalVideoMuteClicked(chatViewModel.localViewState)
    }

    /**
     * Brings the home screen forward first. If a chat is already open on the front layer (sign 1)
     * and it is the same conversation, it is only shown and selected again, with no reset. A
     * different open chat is reset in both ViewModels before the new one is set, so no state from
     * the old chat carries over.
     */
    private fun openChatFromNotification(startChat: ChatPresentationState, code: String) {
        mainViewModel.updateHome(MainScreen.Home)
        if (mainViewModel.frontLayerContentSign == 1) {
            if (isCurrentConversation(startChat.type, code)) {
                mainViewModel.setFrontLayerContentSign(1)
                mainViewModel.setChatScreenVisible(true)
                mainViewModel.selectUser(code)
                return
            }
            chatViewModel.reset()
            mainViewModel.resetChat()
        }
        mainViewModel.selectUser(code)
        mainViewModel.setStartChat(startChat)
        mainViewModel.switchFrontLayer(1)
        // Phone-state listening is switched on only when that permission is already granted; no
        // request is made from a notification tap.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            mainViewModel.setTelephonyListenEnabled(true)
        }
        mainViewModel.setChatScreenVisible(true)
    }

    /**
     * Feeds the last cached real location and the current time into the solar theme, so the light
     * or dark phase is known before the window background and status bar colours are chosen. With
     * no cached location, null coordinates go to sanitizeCoordinates.
     */
    private fun prepareThemeForPresentation() {
        val cachedLocation = presentationLocalData.latestRealLocation
        val solarTime = Instant.now()
        val sanitizedCoordinates = sanitizeCoordinates(
            cachedLocation?.latitude,
            cachedLocation?.longitude,
            solarTime
        )
        SolarThemeController.updateLocation(
            sanitizedCoordinates.first,
            sanitizedCoordinates.second,
            solarTime
        )
    }

    /**
     * After 5 retries it logs and stops, but the pending data stays, so onUserLoaded can still
     * schedule a new attempt. Otherwise it tries again after 1500 ms, which gives about 7.5
     * seconds of retries plus the waiting inside each attempt.
     */
    private fun retryPendingNotification(reason: String) {
        if (pendingNotificationIntentData == null) return
        if (pendingNotificationRetryCount >= 5) {
            LogUtil.log(LOG_TAG, pendingNotificationIntentData.toString())
            return
        }
        pendingNotificationRetryCount += 1
        schedulePendingNotificationProcessing(delayMillis = 1500L)
    }

    /**
     * Replaces any job already waiting or running, so a newer notification, or a reschedule from
     * onUserLoaded, always wins over the earlier attempt.
     */
    private fun schedulePendingNotificationProcessing(delayMillis: Long = 0L) {
        pendingNotificationJob?.cancel()
        pendingNotificationJob = lifecycleScope.launch {
            delay(delayMillis)
            processPendingNotification()
        }
    }

    /**
     * Routes the pending chat push once the user is ready. The version status is checked again
     * after each suspension, because waiting can take seconds and the app may be marked
     * unsupported in the meantime. A successful route records the message id and clears the
     * pending state; a failed route or an unknown conversation type goes to the retry path.
     */
    internal suspend fun processPendingNotification() {
        if (loginViewModel.appVersionStatus == 2) return
        val intentData = pendingNotificationIntentData ?: return
        if (!waitForCurrentUserReady()) {
            retryPendingNotification("current user not ready")
            return
        }
        if (loginViewModel.appVersionStatus == 2) return

        val routed = when (intentData.conversationType) {
            "single" -> openSingleChatFromNotification(intentData)
            "group" -> openGroupChatFromNotification(intentData)
            else -> {
                LogUtil.log(LOG_TAG, intentData.conversationType)
                false
            }
        }

        if (routed) {
            if (intentData.messageId.isNotEmpty()) {
                lastHandledNotificationMessageId = intentData.messageId
            }
            pendingNotificationIntentData = null
            pendingNotificationRetryCount = 0
        } else {
            retryPendingNotification("route failed")
        }
    }


    /**
     * Uses the explicit group code, or else the conversation code. If the group is not cached yet,
     * it asks the socket for the group list and checks the cache again every 500 ms, up to 10
     * times (about 5 seconds), before it gives up.
     */
    private suspend fun openGroupChatFromNotification(chatPushIntentData: ChatPushIntentData): Boolean {
        val groupCode = chatPushIntentData.groupCode.ifEmpty { chatPushIntentData.conversationCode }
        if (groupCode.isEmpty()) {
            LogUtil.log(LOG_TAG)
            return false
        }
        var group = mainViewModel.getGroup(groupCode)
        if (group == null) {
            mainViewModel.webSocketClient.getUserGroup()
            for (attempt in 0 until 10) {
                delay(500)
                group = mainViewModel.getGroup(groupCode)
                if (group != null) break
            }
        }
        if (group == null) {
            LogUtil.log(LOG_TAG)
            return false
        }
        if (loginViewModel.appVersionStatus == 2) return false
        // Takes this group out of the notified list, so its notification mark clears when the chat
        // opens.
        groupCode.takeIf { it.isNotEmpty() }?.also { mainViewModel.notifiedGroupCodes.removeAll { code -> code == it } }
        openChatFromNotification(
            ChatPresentationState(type = 1, group = group),
            groupCode
        )
        return true
    }

    /**
     * Uses the conversation code, or else the sender's code. The user comes from the cache or,
     * failing that, from loadUser; null from both ends the attempt. After that, the user is
     * cleared from the notified, highlighted and badged lists before the chat opens.
     */
    private suspend fun openSingleChatFromNotification(chatPushIntentData: ChatPushIntentData): Boolean {
        val userCode = chatPushIntentData.conversationCode.ifEmpty { chatPushIntentData.senderUserCode }
        if (userCode.isEmpty()) {
            LogUtil.log(LOG_TAG)
            return false
        }
        val currentUser = mainViewModel.getUser(userCode)
            ?: mainViewModel.loadUser(userCode)
        if (currentUser == null) {
            LogUtil.log(LOG_TAG)
            return false
        }
        if (loginViewModel.appVersionStatus == 2) return false
        userCode.takeIf { it.isNotEmpty() }?.also { code ->
            mainViewModel.notifiedUserCodes.removeAll { it == code }
            mainViewModel.highlightedUserCodes.removeAll { it == code }
            mainViewModel.badgedUserCodes.removeAll { it == code }
        }
        openChatFromNotification(
            ChatPresentationState(type = 0, contactUser = currentUser),
            userCode
        )
        return true
    }

    /**
     * Checks every 250 ms, up to 20 times (about 5 seconds), for a user with a non-empty code and
     * a non-zero id. The first match is stored in user, so later RTC joins use the right account.
     */
    private suspend fun waitForCurrentUserReady(): Boolean {
        repeat(times = 20) {
            val currentUser = mainViewModel.userState.value
            if (currentUser.userCode.isNotEmpty() && currentUser.id != 0) {
                user = currentUser
                return true
            }
            delay(250)
        }
        LogUtil.log(LOG_TAG, user.userCode + mainViewModel.userState.value.userCode)
        return false
    }

    private fun showCallUnavailableFeedback() {
        AppFeedback.show(getString(R.string.call_unavailable_message)) { message ->
            mainViewModel.showAlertToast(
                message,
                InterfaceSoundCue.Notification,
                3000L
            )
        }
    }

    private fun showErrorFeedback(text: String) {
        AppFeedback.showError(text)
    }

    /**
     * Classic AlertDialog version of the permission prompt. The type is marked as open until the
     * user confirms, declines or cancels, so repeated calls while it is shown do nothing. Confirm
     * opens this app's system settings page and then runs clickPositive.
     */
    private fun showPermissionDialog(permissionType: PermissionType, clickPositive: () -> Unit = {}) {
        if (currentShowingPermissionDialogs.contains(permissionType)) {
            return
        }
        currentShowingPermissionDialogs.add(permissionType)
        AlertDialog.Builder(this)
            .setTitle(permissionType.title)
            .setMessage(permissionType.message)
            .setPositiveButton("") { _, _ ->
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", packageName, null)
                intent.data = uri
                startActivity(intent)
                clickPositive()
                currentShowingPermissionDialogs.remove(permissionType)
            }
            .setNegativeButton("") { dialog, _ ->
                dialog.dismiss()
                currentShowingPermissionDialogs.remove(permissionType)
            }
            .setOnCancelListener {
                currentShowingPermissionDialogs.remove(permissionType)
            }
            .show()
    }

    /**
     * Calls setContent directly, not setAppContent, so the Compose host flag stays unset and only
     * the security dialog is shown.
     */
    private fun showSecurityGate() {
        setContent {
            FriendscafeandroidTheme {
                SecurityDialogs()
            }
        }
    }


    /**
     * Cancels any earlier monitoring job first. repeatOnLifecycle starts polling and monitoring
     * each time the activity reaches RESUMED and cancels both when it drops below that, so they
     * run only while the chat can be seen.
     */
    private fun startConversationMonitoring() {
        val conversation = chatViewModel.conversation
        conversation.cancelTyping()
        conversation.typingJob = lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                launch { pollConversationState(this) }
                monitorConversation()
            }
        }
    }

    /**
     * The ChatPlatform overrides let the coordinator drive media without depending on the
     * activity; each one forwards to the matching local method.
     */
    override fun setAudioEnabled(enabled: Boolean) = onLocalAudioMuteClicked(enabled)

    override fun setVideoEnabled(enabled: Boolean) = onLocalVideoMuteClicked(enabled)

    override fun attachVideo(uid: Int) = setupRemoteVideo(uid)

    /**
     * Binds each known remote uid again, iterating over a copy of the keys because
     * setupRemoteVideo uses getOrPut on the same map.
     */
    override fun refreshRemoteVideo() = remoteTextureViews.keys.toList().forEach(::setupRemoteVideo)

    /**
     * Points the speech state at the current runtime and generation under the speech lock, then
     * removes and adds the event handler, so the handler is registered exactly once even if it was
     * already attached.
     */
    override fun rebindRtcHandler() {
        val runtime = rtcRuntime
        synchronized(runtime.speech) {
            runtime.speech.runtime = runtime
            runtime.speech.activeSessionId = runtime.sessionGeneration.generation
        }
        runtime.engine?.removeHandler(runtime.eventHandler)
        runtime.engine?.addHandler(runtime.eventHandler)
    }

    /**
     * Reuses or creates the uid's view, binds it with fit rendering, and tags it with the uid.
     */
    private fun setupRemoteVideo(uid: Int) {
        val view = remoteTextureViews.getOrPut(uid) { TextureView(this) }
        rtcRuntime.engine?.setupRemoteVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_FIT, uid))
        view.tag = uid
    }

    /**
     * Reads the conversation type and code from the push extras. With neither present, the intent
     * is not a chat push. The decoded type is lowercased, so "Group" is accepted. Only "single" or
     * "group" with a non-empty code builds data, and the other extras are decoded with an empty
     * string as the default.
     */
    private fun toChatPushIntentData(intent: Intent): ChatPushIntentData? {
        val rawConversationType = intent.getStringExtra("conversationType")
        val rawConversationCode = intent.getStringExtra("conversationCode")
        if (rawConversationType.isNullOrEmpty() && rawConversationCode.isNullOrEmpty()) return null

        //对内容进行解码
        val conversationType = decodeIntentValue(rawConversationType).lowercase()
        val conversationCode = decodeIntentValue(rawConversationCode)
        if (conversationType != "single" && conversationType != "group") {
            LogUtil.log(LOG_TAG)
            return null
        }
        if (conversationCode.isEmpty()) {
            LogUtil.log(LOG_TAG)
            return null
        }
        return ChatPushIntentData(
            conversationType = conversationType,
            conversationCode = conversationCode,
            senderUserCode = decodeIntentValue(intent.getStringExtra("senderUserCode")),
            messageId = decodeIntentValue(intent.getStringExtra("messageId")),
            groupCode = decodeIntentValue(intent.getStringExtra("groupCode")),
            groupName = decodeIntentValue(intent.getStringExtra("groupName")),
            senderNickname = decodeIntentValue(intent.getStringExtra("senderNickname")),
            previewText = decodeIntentValue(intent.getStringExtra("previewText"))
        )
    }

    /**
     * Clears the SMS-sending flag after a delay, 1000 ms by default, so the busy state stays up
     * briefly after an error; the returned Job is not kept.
     */
    private fun updateLoginProcessDoDelayed(timeMillis: Long = 1000L): Job {
        return lifecycleScope.launch {
            delay(timeMillis)
            loginViewModel.updateSendSmsCodeProcess(false)
        }
    }

    @Composable
    fun MainScreenWithDialog() {
        // Shows the Compose permission dialog while permissionDialogState holds a type; both
        // buttons clear the state, which removes the dialog.
        permissionDialogState.value?.let { dialogType ->
            // Compose 权限提示框
            PermissionAlertDialog(
                permissionType = dialogType,
                onDismiss = { onPermissionDialogDismiss(dialogType) },
                onConfirm = { onPermissionDialogConfirm(dialogType) }
            )
        }
    }


    /**
     * Both exit paths clear the open-type mark and the shown state, so the same type can be
     * prompted again later.
     */
    fun onPermissionDialogDismiss(permissionType: PermissionType) {
        currentShowingPermissionDialogs.remove(permissionType)
        permissionDialogState.value = null
    }

    /**
     * Opens this app's system settings page, runs the callback stored by
     * showPermissionDialogInCompose, then clears the dialog state.
     */
    fun onPermissionDialogConfirm(permissionType: PermissionType) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
        permissionDialogPositiveClick()
        currentShowingPermissionDialogs.remove(permissionType)
        permissionDialogState.value = null
    }

    // Compose 权限提示框
    @Composable
    fun PermissionAlertDialog(
        permissionType: PermissionType,
        onDismiss: () -> Unit,
        onConfirm: () -> Unit
    ) {
        ComposeAlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(onClick = onConfirm) {
                    Text(text = stringResource(R.string.dialog_open))
                }
            },
            dismissButton = {
                TextButton(onClick = onDismiss) {
                    Text(text = stringResource(R.string.dialog_cancel))
                }
            },
            title = { Text(text = permissionType.title) },
            text = { Text(text = permissionType.message) }
        )
    }


    /**
     * With no dialog state it draws nothing. A blocking dialog cannot be dismissed, and its
     * confirm button closes every activity in the task. A warning dialog is closed by either
     * dismiss or confirm, which clear the state. remember builds the message again only when the
     * dialog state changes.
     */
    @Composable
    fun SecurityDialogs() {
        val dialogState = securityDialogState.value ?: return
        val context = LocalContext.current
        val titleRes = if (dialogState.blocking) {
            R.string.dialog_security_block_title
        } else {
            R.string.dialog_security_warning_title
        }
        val confirmRes = if (dialogState.blocking) {
            R.string.dialog_security_block_confirm
        } else {
            R.string.dialog_security_warning_confirm
        }
        val message = remember(dialogState) { buildSecurityDialogMessage(context, dialogState) }
        ComposeAlertDialog(
            onDismissRequest = {
                if (!dialogState.blocking) {
                    securityDialogState.value = null
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (dialogState.blocking) {
                        finishAffinity()
                    } else {
                        securityDialogState.value = null
                    }
                }) {
                    Text(text = context.getString(confirmRes))
                }
            },
            title = { Text(text = context.getString(titleRes)) },
            text = { Text(text = message) }
        )
    }

    // 安全对话框状态数据类
    data class SecurityDialogState(
        val issues: List<AppSecurityIssue>,
        val blocking: Boolean
    )

    // 安全对话框状态
    @JvmField internal val securityDialogState = mutableStateOf<SecurityDialogState?>(null)

    /**
     * Returns true only if the microphone is already granted. Otherwise it returns false at once,
     * and the answer comes later through activityResultLauncher. When the system says a rationale
     * should be shown, it opens the Compose dialog instead of requesting, and confirming that
     * dialog hides the permission description.
     */
    fun checkSelfPermissionAudio(): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                // 显示权限说明的 Compose Dialog
                showPermissionDialogInCompose(PermissionType.RECORD_AUDIO) {
                    checkSelfPermissionAudioDone()
                }
            } else {
                activityResultLauncher.launch(Array(1) { Manifest.permission.RECORD_AUDIO })
            }
            return false
        } else {
            return true
        }
    }

    fun checkSelfPermissionAudioDone() {
        mainViewModel.setShowChatPermissionDescription(false)
    }

    /**
     * Same flow as checkSelfPermissionAudio, for the camera.
     */
    fun checkSelfPermissionCamera(): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.CAMERA
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // 显示权限说明的 Compose Dialog
                showPermissionDialogInCompose(PermissionType.CAMERA) {
                    checkSelfPermissionCameraDone()
                }
            } else {
                activityResultLauncher.launch(Array(1) { Manifest.permission.CAMERA })
            }
            return false
        } else {
            return true
        }
    }

    fun checkSelfPermissionCameraDone() {
        mainViewModel.setShowChatPermissionDescription(false)
    }

    /**
     * Same flow, for phone state; a grant goes through the launcher callback, which registers the
     * call-state listener.
     */
    fun checkSelfPermissionReadPhoneState(): Boolean {
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                // 显示权限说明的 Compose Dialog
                showPermissionDialogInCompose(PermissionType.READ_PHONE_STATE) {
                    checkSelfPermissionReadPhoneStateDone()
                }
            } else {
                activityResultLauncher.launch(Array(1) { Manifest.permission.READ_PHONE_STATE })
            }
            return false
        } else {
            return true
        }
    }

    fun checkSelfPermissionReadPhoneStateDone() {
        mainViewModel.setShowChatPermissionDescription(false)
    }

    // 触发 Compose 权限对话框
    fun showPermissionDialogInCompose(permissionType: PermissionType, clickPositive: () -> Unit = {}) {
        if (currentShowingPermissionDialogs.contains(permissionType)) {
            return
        }
        currentShowingPermissionDialogs.add(permissionType)
        permissionDialogPositiveClick = clickPositive
        permissionDialogState.value = permissionType
    }

    /**
     * Sends the message text with the current conversation type and the message's quoted content;
     * the return value is what the coordinator's send returns.
     */
    fun enqueueChatMessage(message: Message): Boolean {
        return wsSendPeerMessage(
            content = message.content,
            type = chatViewModel.conversation.type,
            quotedUnifiedContent = message.quotedUnifiedContent
        )
    }

    /**
     * Turns an intent into pending chat push data and starts processing at once, with the retry
     * count reset. An intent that is not a chat push, or that repeats the last handled message id,
     * is ignored; an empty message id is never treated as a repeat.
     */
    fun handleNotificationIntent(intent: Intent?) {
        if (intent == null) return
        val chatPushIntentData = toChatPushIntentData(intent) ?: return

        val messageId = chatPushIntentData.messageId
        if (messageId.isNotEmpty() && messageId == lastHandledNotificationMessageId) return

        pendingNotificationIntentData = chatPushIntentData
        pendingNotificationRetryCount = 0
        schedulePendingNotificationProcessing()
    }

    /**
     * Refuses without an app id or a ready runtime config. Creates the engine only when there is
     * none, so repeated calls keep the same engine. A creation exception is logged, the user gets
     * call-unavailable feedback, and false is returned.
     */
    fun initializeAgoraEngine(): Boolean {
        val agoraAppId = mainViewModel.agoraAppId
        if (agoraAppId.isBlank() || !mainViewModel.isRuntimeConfigReady()) {
            LogUtil.log(LOG_TAG)
            return false
        }
        return try {
            val runtime = rtcRuntime
            if (runtime.engine == null) {
                runtime.engine = runtime.createEngine(baseContext, agoraAppId, runtime.eventHandler)
            }
            true
        } catch (error: Exception) {
            LogUtil.log(LOG_TAG, Log.getStackTraceString(error))
            showCallUnavailableFeedback()
            false
        }
    }

    /**
     * True while the phone is ringing or off hook, read from the system call state.
     */
    fun isTelephonyCalling(): Boolean {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return (TelephonyManager.CALL_STATE_OFFHOOK == tm.callState) || (TelephonyManager.CALL_STATE_RINGING == tm.callState)
    }

    /**
     * Order matters: monitoring stops first, then speech is released while the engine still
     * exists, then the engine leaves the channel, and the chat state and remote views are cleared
     * last. The engine itself stays alive until onDestroy.
     */
    fun leaveChannel() {
        chatViewModel.conversation.cancelTyping()
        val runtime = rtcRuntime
        runtime.speech.release(runtime)
        runtime.engine?.leaveChannel()
        chatViewModel.reset()
        remoteTextureViews.clear()
    }

    /**
     * Runs once per login, guarded by hasCompletedLogin in its callers. It sets up the home state,
     * opens the socket with the stored access token, requests the user info, starts map setup,
     * loads the runtime config and then starts the main UI.
     */
    fun loginSuccess() {
        // The experience pages' start and purchase follow the login.
        mainViewModel.experienceLoggedIn.value = true
        mainViewModel.updateHome(MainScreen.Home)
        mainViewModel.setPendingBaristaWelcome(true)
        // A logged-in user has a stored token: the socket opens with it.
        webSocketHandler?.connect(loginViewModel.loginRepository.localData.accessToken)
        val webSocketClient = EltaTecApplication.webSocketClient
        webSocketClient.getUserInfo()
        MapboxInitHelper.initialize(this)
        MapboxWarmupManager.warmUp(this)
        prepareRuntimeConfigAndInitMain()
        EltaTecApplication.appLoginManager.notifyLogin()
    }

    /**
     * initMainActivity runs whether or not the config loaded; call-unavailable feedback is shown
     * only when the load failed and no earlier config is ready.
     */
    private fun prepareRuntimeConfigAndInitMain() {
        lifecycleScope.launch {
            val configReady = mainViewModel.loadRuntimeConfig()
            if (!configReady && !mainViewModel.isRuntimeConfigReady()) {
                showCallUnavailableFeedback()
            }
            initMainActivity()
        }
    }

    /**
     * Orientation comes from a resource, so it is applied again after each configuration change in
     * case the value differs.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyScreenOrientation()
    }

    /**
     * Theme state is prepared before super.onCreate, so the first frame already uses the right
     * phase. The security gate can end onCreate early, and in that case none of startBehindGate's
     * setup runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prepareThemeForPresentation()
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            splashScreen.clearOnExitAnimationListener()
        }
        applyScreenOrientation()
        applyPresentationWindowBackground()
        if (!initializeSecurityChecks()) return
        startBehindGate(savedInstanceState)
    }

    /** What the activity sets up once the security gate has passed. */
    fun startBehindGate(savedInstanceState: Bundle?) {
        //创建通知通道
        val channelId: String = getString(R.string.push_productname)
        // The push channel id and texts come from string resources, so the channel id is tied to
        // that resource's value.
        val channelName: CharSequence = getString(R.string.tip_this_group_down)
        val channelDescription: String = getString(R.string.tip_push_template)
        //定义通道重要性
        val importance = NotificationManager.IMPORTANCE_HIGH
        // Channel creation calls are placed at the end of the method; creating a channel whose id
        // already exists does not reset the user's own changes to it.
        val channel = NotificationChannel(channelId, channelName, importance)
        //配置通道属性
        channel.lightColor = Color.GRAY
        channel.enableLights(true)
        channel.enableVibration(true)
        //锁屏显示
        channel.lockscreenVisibility =
            Notification.VISIBILITY_PUBLIC
        //设置显示角标
        channel.setShowBadge(true)
        channel.description = channelDescription
        //获取通知管理器
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager


        //创建消息通道
        val notifyChannelId: String = getString(R.string.Secondary_notification_title)
        // The message channel gets notification-use audio attributes and a package resource sound
        // on top of the same light, vibration, lock-screen and badge settings.
        val notifyChannelName: CharSequence = getString(R.string.Incoming_notification_message)
        val notifyChannelDescription: String = getString(R.string.incoming_message_sound_tips)
        //定义通道重要性
        val notifyImportance = NotificationManager.IMPORTANCE_HIGH
        val notifyChannel = NotificationChannel(
            notifyChannelId, notifyChannelName,
            notifyImportance
        )
        //配置通道属性
        val audioAttributes: AudioAttributes =
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        notifyChannel.setSound(Uri.parse("android.resource://" + packageName + ""), audioAttributes)
        notifyChannel.lightColor = Color.GRAY
        notifyChannel.enableLights(true)
        //通知到来时振动
        notifyChannel.enableVibration(true)
        //设置这个通知是否可以在锁屏界面显示，VISIBILITY_PUBLIC表示可以完全显示
        notifyChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        //通知走红点
        notifyChannel.setShowBadge(true)
        notifyChannel.description = notifyChannelDescription
        notificationManager.createNotificationChannel(notifyChannel)
        notificationManager.createNotificationChannel(channel)
        val pushContext = applicationContext
        // The push SDK starts only after the stored privacy consent flag is true; a fresh
        // LocalData reads the same preferences.
        if (LocalData().preferences().getBoolean("privacy_policy_agreed", false)) {
            GetuiPushHelper.initializePushIfConsented(pushContext)
        }

        // Binds game activity notifications to this activity's scope and the home notification
        // list; onDestroy unbinds them when the activity is finishing.
        gameNotifications.bind(
            lifecycleScope,
            mainViewModel.homeNotifications.items
        )
        handleGameActivityNotification(intent)

        // 设置屏幕常亮
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 根据太阳相位决定状态栏/导航栏的图标明暗：
        // 日间（主题亮色）用深色图标，夜间（主题暗色）用浅色图标
        val isBlackFontStyle = !SolarThemeController.activePhase.isDark

        // Removes the translucent flags and draws edge to edge with transparent bars; the Compose
        // layout is then responsible for the insets.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        // 使用 WindowCompat.setDecorFitsSystemWindows 确保在 Edge-to-Edge 模式下也能正确处理系统栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        val lp = window.attributes
        // 关键：LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES 表示仅在短边允许使用刘海区域/挖孔区域
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        window.attributes = lp
        // Turns off the system's forced contrast scrim on Android 10 (Q) and later, so the
        // transparent bars stay clear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
            window.isStatusBarContrastEnforced = false
        }
        // 使用 WindowInsetsControllerCompat 控制系统栏图标颜色
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = isBlackFontStyle
        windowInsetsController.isAppearanceLightNavigationBars = isBlackFontStyle

        // One player per activity, also published on the application for global playback;
        // onDestroy releases the one this activity owns.
        val mediaPlayer = MediaPlayer()
        ownedMediaPlayer = mediaPlayer
        EltaTecApplication.mediaPlayer = mediaPlayer

        // Deep links are handled even on recreation, but notification intents only on a fresh
        // start, so a rotation does not open the same chat again.
        handleExperienceDeepLink(intent)
        if (savedInstanceState == null) {
            handleNotificationIntent(intent)
        }
        // Records whether a refresh token is stored, by checking the preference key, not its
        // value.
        loginViewModel.hasRefreshToken.value = loginViewModel.loginRepository.localData.getMigratedPreferences().contains("refreshToken")
        // The handler needs the coordinator and every ViewModel, so it is created after them and
        // before the observers that can trigger loginSuccess and its connect call.
        webSocketHandler = WebSocketHandler(this, lifecycleScope, mainViewModel, chatViewModel, planetViewModel, chatCoordinator, loginViewModel)
        lifecycleScope.launch { watchExperienceSessionStarted(planetViewModel, mainViewModel) }
        lifecycleScope.launch { watchSessionEnded(planetViewModel, mainViewModel) }

        lifecycleScope.launch {
            mainViewModel.eventFlow.collect{
            }
        }
        // The observers are bound to this lifecycle, so each handler runs on the main thread only
        // while the activity is started.
        loginViewModel.sendSmsCodeResult.observe(this, ::onSendSmsResult)
        loginViewModel.loginFormState.observe(this, ::onLoginFormState)
        loginViewModel.loginResult.observe(this, ::onLoginResult)
        mainViewModel.loginUser.observe(this, ::onUserLoggedIn)

        loginViewModel.noNeedLogin.observe(this, ::onWelcomeFlagChanged)
        planetViewModel.locationSharing.observe(this, ::onLocationSharingToggled)
        chatViewModel.rtcToken.observe(this, ::onRtcTokenReceived)
        chatViewModel.rtcTokenRefresh.observe(this, ::onRtcTokenRenewed)
        mainViewModel.telephonyListenEnabled.observe(this, ::onTelephonyListenRequested)
        mainViewModel.frontLayerContentSignObserve.observe(this, ::onChatCommandCode)
        mainViewModel.user.observe(this, ::onUserLoaded)

        // Both ViewModels can ask for sign-out; the two go to the same handler.
        mainViewModel.logout.observe(this, ::onSignOutRequested)
        chatViewModel.logout.observe(this, ::onSignOutRequested)
    }

    /**
     * A username error clears the SMS busy flag at once when the input is invalid, or after the
     * default delay when it is valid. A password error always clears it after the delay. Both show
     * the error text.
     */
    fun onLoginFormState(loginFormState: LoginFormState?) {
        if (loginFormState == null) return
        loginFormState.usernameError?.let {
            showErrorFeedback(getString(it))
            if (!loginFormState.usernameIsDataValid){
                loginViewModel.updateSendSmsCodeProcess(false)
            }else{
                updateLoginProcessDoDelayed()
            }
        }
        loginFormState.passwordError?.let {
            showErrorFeedback(getString(it))
            updateLoginProcessDoDelayed()
        }
    }

    /**
     * An error shows its message and clears the login process. A success runs onUserLoggedIn with
     * the stored user. The busy flag is cleared after the delay in either case.
     */
    fun onLoginResult(loginResult: LoginResult?) {
        if (loginResult == null) return
        loginResult.error?.let {
            val loginFailed = getString(it)
            showErrorFeedback(loginFailed)
            loginViewModel.clearLoginProcess()
        }

        loginResult.success?.let {
            lifecycleScope.launch { onUserLoggedIn(user) }
        }

        updateLoginProcessDoDelayed()
    }

    /**
     * hasCompletedLogin makes loginSuccess run only once, even if the result observer and the
     * loginUser observer both fire.
     */
    fun onUserLoggedIn(currentUser: User?) {
        if (currentUser == null || loginViewModel.hasCompletedLogin) return
        loginViewModel.hasCompletedLogin = true
        loginSuccess()
    }

    /**
     * Stores the loaded user, schedules event reminders for that account and binds the push alias
     * to the username. A notification that has been waiting for the user is then processed again.
     */
    fun onUserLoaded(currentUser: User?) {
        if (currentUser == null) return
        LogUtil.log(LOG_TAG, currentUser.userCode)
        user = currentUser
        EventReminderScheduler.scheduleForAccount(applicationContext, currentUser.userCode)
        GetuiPushHelper.bindAlias(
            mainViewModel.viewModelScope,
            EltaTecApplication.context,
            currentUser.username
        )
        if (pendingNotificationIntentData != null) {
            schedulePendingNotificationProcessing()
        }
    }

    fun onTelephonyListenRequested(enabled: Boolean?) {
        if (enabled == true) {
            addTelephonyListen()
        }
    }

    /**
     * Code 1 starts a conversation with the current user and its monitoring; code 88 ends the chat
     * and the call; any other code is ignored.
     */
    fun onChatCommandCode(code:Int?) {
        if (code == null) return
        if (code == 1) {
            chatCoordinator.startConversation(user)
            startConversationMonitoring()
            // The chat asks for the camera, then the microphone, then the phone state.
            MainActivityCallback2(this, 9).invoke()
            return
        }
        // Teardown order: voice playback, recording and the autoplay queue stop first. Then the
        // message lists, the call offers and the intimacy state are cleared, presence is set to
        // out of conversation, the channel is left, and the preview, camera, remote video and
        // microphone are all turned off.
        if (code != 88) return
        val coordinator = chatCoordinator
        VoicePlayback.stopForKey("chat:")
        val chat = coordinator.chatViewModel
        chat.cancelVoiceRecording()
        chat.voiceMessageMaxSeconds = null
        val autoplay = chat.voiceAutoplay
        autoplay.queue.clear()
        autoplay.startedKeys.clear()
        autoplay.lastPlayedAt = -4611686018427387904L
        val conversation = chat.conversation
        conversation.messageItems.clear()
        conversation.pendingMessages.clear()
        conversation.seenMessageCodes.clear()
        // Kept at 0 to match the list that was just cleared, so observers of the size see it
        // empty.
        conversation.messageItemsSizeLive.value = 0
        chat.resetCallIntimacy()
        chat.pendingCallOffer = null
        chat.pendingCallAnswer = null
        chat.setCallStatusText(coordinator.resolveString(R.string.chat_call_ended))
        chat.conversation.cancelTyping()
        coordinator.updatePresence("OUT OF CONVERSATION",false)
        leaveChannel()
        chat.updateLocalPreviewState(false)
        setVideoEnabled(false)
        chat.updateFriendVideoCallState(false)
        setAudioEnabled(false)
    }

    /**
     * Only an explicit true signs out; false and null are ignored.
     */
    fun onSignOutRequested(shouldSignOut: Boolean?) {
        if (shouldSignOut != true) return
        signOutAndResetSession()
    }

    /**
     * Success shows a toast, moves the login flow to step 2, starts the resend cooldown and
     * completes the login. Failure shows the ViewModel's error text or a default one and clears
     * the busy flag.
     */
    fun onSendSmsResult(success: Boolean?) {
        if (success == null) return
        if (success) {
            val text = getText(R.string.sendMessageSuccessful)
            AppFeedback.show(text)
            loginViewModel.selectStep(2)
            loginViewModel.startSmsCooldown()
            loginViewModel.completeLogin()
            return
        }
        val failedMessageRes = loginViewModel.sendSmsCodeError.value ?: R.string.sendMessageDefeat
        showErrorFeedback(getString(failedMessageRes))
        loginViewModel.updateSendSmsCodeProcess(false)
    }

    /**
     * True means login is skipped: map setup starts, hasCompletedLogin is set so the login
     * observers do not repeat it, and loginSuccess runs. False plays the welcome sound and shows
     * the login screen.
     */
    fun onWelcomeFlagChanged(hasAgreed: Boolean?) {
        if (hasAgreed == null) return
        if (hasAgreed) {
            MapboxInitHelper.initialize(this)
            MapboxWarmupManager.warmUp(this)
            loginViewModel.hasCompletedLogin = true
            mainViewModel.updateHome(MainScreen.Home)
            loginSuccess()
            return
        }
        ShortSoundEffectPlayer.playAsset(
            1f,
            applicationContext,
            "welcome.mp3"
        )
        setLoginActivityContent()
    }

    /**
     * Starting a foreground service can throw on newer Android versions, for example when the app
     * is in the background. On failure the sharing flag is switched off, so the UI does not show
     * sharing that is not running.
     */
    private fun onLocationSharingToggled(isActive: Boolean) {
        if (isActive) {
            try {
                startForegroundService(Intent(this, LocationSharingService::class.java))
            } catch (error: RuntimeException) {
                LocationDiagnostics.log("sharing", "service_start_failed", LocationDiagnostics.describeError(error))
                planetViewModel.locationSharingEnabled.value = false
                showErrorFeedback(getString(R.string.location_sharing_foreground_service_failed))
            }
        } else {
            stopService(Intent(this, LocationSharingService::class.java))
        }
    }

    /**
     * Null or blank tokens are ignored; the join uses the stored user's code as the account name.
     */
    fun onRtcTokenReceived(token: String?) {
        if (token == null) return
        if (token.isBlank()) return
        joinChannel(user.userCode, rtcChannelName, token)
    }

    /**
     * A renewed token applies only while this channel's session exists, and only to an engine that
     * exists.
     */
    fun onRtcTokenRenewed(token: String?) {
        if (token.isNullOrBlank()) return
        if (chatViewModel.rtcSession[rtcChannelName] == null) return
        rtcRuntime.engine?.renewToken(token)
    }

    private fun onRtcEvent(event: ChatRtcEvent) {
        chatCoordinator.onRtcEvent(event)
    }

    /**
     * Teardown order: game notifications are unbound when the activity is finishing, the player is
     * released, the socket handler is detached and the socket disconnected. The telephony listener
     * is unregistered with the API it was registered with. Speech is released, the active channel
     * is cleared and the generation is advanced so it no longer equals earlier values, then the
     * handler is removed and the engine destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            gameNotifications.boundScope = null
            gameNotifications.updateNotification()
        }
        // 释放 MediaPlayer 资源
        ownedMediaPlayer?.release()
        ownedMediaPlayer = null
        webSocketHandler?.let { handler ->
            handler.socketJob?.cancel()
            handler.socketJob = null
            val webSocketClient: WebSocketClient = EltaTecApplication.webSocketClient
            webSocketClient.socketListeners.remove(handler.socketListener)
            EltaTecApplication.webSocketClient.disconnect()
        }
        chatViewModel.conversation.cancelTyping()
        // The cast follows the same SDK check used in addTelephonyListen, so it matches the type
        // that was stored.
        callStateListener?.let { listener ->
            val wm = EltaTecApplication.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                wm.unregisterTelephonyCallback(listener as TelephonyCallback)
            } else {
                wm.listen(listener as PhoneStateListener, PhoneStateListener.LISTEN_NONE)
            }
            callStateListener = null
        }
        val runtime = rtcRuntime
        runtime.speech.release(runtime)
        val sessionGeneration = runtime.sessionGeneration
        sessionGeneration.activeChannel = null
        sessionGeneration.generation += 1L
        runtime.engine?.removeHandler(runtime.eventHandler)
        if (runtime.engine != null) {
            runtime.destroyEngine()
        }
        runtime.engine = null
        if (mainViewModel.frontLayerContentSign == 1) {
            // When a chat was open, any pending background change is cancelled and the background
            // service stopped, so neither outlives this activity.
            chatViewModel.conversation.cancelBackgroundTransition()
            val serviceIntent = Intent(this, AppBackgroundNotificationService::class.java)
            stopService(serviceIntent)
        }
    }

    /**
     * 切换声音是否可播放
     */
    fun onLocalAudioMuteClicked(shouldMuteLocalAudio: Boolean) {
        // The argument goes straight to the runtime's setAudioEnabled: true turns the microphone
        // on.
        rtcRuntime.setAudioEnabled(shouldMuteLocalAudio)
    }

    /**
     * True starts the local camera on the shared localTextureView, and false disables local video
     * and stops the preview. If any setup call returns a negative code, the failure is reported at
     * once. If all succeed, an 8000 ms job is started that reports a failure for the captured
     * generation unless a later call to this method cancels it first.
     */
    fun onLocalVideoMuteClicked(shouldMuteLocalVideo: Boolean) {
        localCameraStartJob?.cancel()
        localCameraStartJob = null
        if (!shouldMuteLocalVideo) {
            rtcRuntime.engine?.enableLocalVideo(false)
            rtcRuntime.engine?.stopPreview()
        } else {
            val generation = chatViewModel.cameraPreviewGeneration
            val engine = rtcRuntime.engine
            if (engine == null ||
                engine.setupLocalVideo(VideoCanvas(localTextureView, VideoCanvas.RENDER_MODE_HIDDEN, 0)) < 0 ||
                engine.enableLocalVideo(true) < 0 ||
                engine.startPreview() < 0
            ) {
                handleLocalCameraFailure(generation)
            } else {
                localCameraStartJob = lifecycleScope.launch {
                    delay(8000)
                    handleLocalCameraFailure(generation)
                }
            }
        }
    }

    /**
     * setIntent comes first, so later getIntent calls see this intent; the handlers are the same
     * ones onCreate runs.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleExperienceDeepLink(intent)
        handleGameActivityNotification(intent)
        handleNotificationIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        // 清除屏幕常亮标志，允许屏幕自动熄灭
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }

    /**
     * Cancels the background change onStop may have scheduled and reloads the user, contact and
     * group data. If a chat is open, presence goes back to in conversation and the background
     * service stops.
     */
    override fun onRestart() {
        super.onRestart()
        chatViewModel.conversation.cancelBackgroundTransition()
        val webSocketClient = EltaTecApplication.webSocketClient
        webSocketClient.getUserInfo()
        webSocketClient.getUserContactList()
        webSocketClient.getUserGroup()
        if (mainViewModel.frontLayerContentSign == 1) {
            chatCoordinator.updatePresence("IN CONVERSATION",false)
            stopService(Intent(this, AppBackgroundNotificationService::class.java))
        }
    }

    /**
     * Theme and window background are refreshed before super.onStart, because the solar phase may
     * have changed while stopped. Event reminders are scheduled again only for a known user code.
     */
    override fun onStart() {
        prepareThemeForPresentation()
        applyPresentationWindowBackground()
        super.onStart()

        mainViewModel.userState.value.userCode.takeIf { it.isNotBlank() }?.also {
            EventReminderScheduler.scheduleForAccount(applicationContext, it)
        }

        gameNotifications.updateNotification()

        // 配置偏好刷新率
        val window = this.window
        // Picks the highest refresh rate among modes with the current resolution. For example, a
        // display at 60 Hz that also has 90 and 120 Hz modes gets 120. The window is updated only
        // when the preference differs by more than 0.01, and a rate of zero or below is never set.
        window.decorView.display?.let {
            val currentMode = it.mode
            // 找到同分辨率中支持的最高刷新率
            val maxRate = it.supportedModes
                .asSequence()
                .filter { mode ->
                    mode.physicalWidth == currentMode.physicalWidth &&
                        mode.physicalHeight == currentMode.physicalHeight
                }
                .maxOfOrNull { mode -> mode.refreshRate }
            // 没有可用模式时使用当前刷新率
            val targetRate = maxRate ?: it.refreshRate

            if (!(targetRate <= 0f)) {
                val layoutParams = window.attributes
                // 仅在需要时更新
                if (kotlin.math.abs(layoutParams.preferredRefreshRate - targetRate) > 0.01f) {
                    layoutParams.preferredRefreshRate = targetRate
                    window.attributes = layoutParams
                }
            }
        }

        // 仅在未因安全策略被阻断时执行版本更新检查
        if (!EltaTecApplication.appSecurityCheckResult.shouldBlock) {
            loginViewModel.checkAppVersion()
        }
    }

    /**
     * Only an open chat (front layer sign 1) schedules the background presence change.
     */
    override fun onStop() {
        super.onStop()
        if (mainViewModel.frontLayerContentSign == 1){
            doDelayed()
        }
    }

    /**
     * Gives the UI the same view the engine renders into, creating it for uids it has not seen.
     */
    fun remoteVideoView(uid: Int): TextureView = remoteTextureViews.getOrPut(uid) {
        TextureView(this)
    }

    /**
     * Does nothing unless call intimacy tracking is active and a partner is resolved for the
     * current chat target. Enabling adds the media kind and disabling removes it. The reports
     * drained for the current connection state are then sent one by one over the socket.
     */
    internal fun reportManualCallMediaChange(media: ChatCallMedia, isEnabled: Boolean) {
        val coordinator = chatCoordinator
        val coordinatorMainViewModel = coordinator.mainViewModel
        val chatType = coordinatorMainViewModel.startChat.type
        val targetCode = coordinatorMainViewModel.startChat.contactUser.userCode
        val webSocketClient = coordinator.webSocketClient
        val connected = webSocketClient.connectStatus
        val intimacy = coordinator.chatViewModel.callIntimacy
        val reports: List<ChatCallIntimacyReport> = if (!intimacy.active) {
            emptyList()
        } else {
            intimacy.updateTarget(chatType, targetCode)
            if (intimacy.partnerCode == null) {
                emptyList()
            } else {
                if (isEnabled) {
                    intimacy.mediaActions.add(media)
                } else {
                    intimacy.mediaActions.remove(media)
                }
                intimacy.drainReports(connected)
            }
        }
        for (report in reports) {
            webSocketClient.sendNotifyIntimacyChange(report.partnerCode, report.action)
        }
    }

    /**
     * Turns on the video module but keeps the local microphone and camera off until the toggles
     * enable them, and encodes square 720×720 video at 30 fps with adaptive orientation and
     * automatic mirroring.
     */
    fun setupVideoProfile() {
        val engine = rtcRuntime.engine
        engine?.enableVideo()
        engine?.enableLocalAudio(false)
        engine?.enableLocalVideo(false)
        engine?.setVideoEncoderConfiguration(
            VideoEncoderConfiguration(
                VideoEncoderConfiguration.VideoDimensions(720, 720),
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                0,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE,
                VideoEncoderConfiguration.MIRROR_MODE_TYPE.MIRROR_MODE_AUTO
            )
        )
    }

    /**
     * The quoted content defaults to whatever mainViewModel is quoting when the call is made;
     * every argument is passed to the coordinator unchanged.
     */
    fun wsSendPeerMessage(
        content: String,
        type: Int,
        mediaType: Int = 0,
        mustSend: Boolean = false,
        quotedUnifiedContent: UnifiedContentQuote? = mainViewModel.quotingUnifiedContent,
        targetCodeOverride: String? = null,
        isSendNotificationOverride: Int? = null,
        success: () -> Unit = {}
    ):Boolean {
        return chatCoordinator.sendMessage(
            content,
            type,
            mediaType,
            mustSend,
            quotedUnifiedContent,
            targetCodeOverride,
            isSendNotificationOverride,
            success
        )
    }

    /**
     * The username is read before the ViewModels are reset, so the push alias can still be
     * unbound. The push binding is cancelled, dynamic chat shortcuts are removed and "end" is sent
     * on the socket. Location sharing stops, the call is left, and every ViewModel clears its
     * state.
     */
    fun signOutAndResetSession() {
        val currentUserName = mainViewModel.observableUser.username
        val context = applicationContext
        GetuiPushHelper.bindJob?.cancel()
        GetuiPushHelper.bindJob = null
        GetuiPushHelper.boundAlias = null
        if (currentUserName.isNotBlank()) {
            // Records when the unbind happened, on the elapsed-realtime clock, which does not
            // change when the wall clock is adjusted.
            GetuiPushHelper.lastBindTimeMillis = SystemClock.elapsedRealtime()
            PushManager.getInstance().unBindAlias(context.applicationContext, currentUserName, true)
        }
        val shortcutContext = applicationContext
        val shortcuts = ShortcutManagerCompat.getShortcuts(shortcutContext, ShortcutManagerCompat.FLAG_MATCH_DYNAMIC)
        // Only dynamic shortcuts whose id starts with "chat:" are removed, so other shortcuts
        // stay.
        val chatShortcutIds = shortcuts.map { it.id }.filter { it.startsWith("chat:") }
        if(chatShortcutIds.isNotEmpty()){
            ShortcutManagerCompat.removeLongLivedShortcuts(shortcutContext, chatShortcutIds)
        }
        //注销
        val webSocketClient = EltaTecApplication.webSocketClient
        webSocketClient.sendRawText("end", false)
        stopService(Intent(this, LocationSharingService::class.java))
        leaveChannel()
        chatViewModel.reset()
        mainViewModel.resetMainState()
        planetViewModel.resetPlanetState()
        loginViewModel.clearSession()
    }



    /**
     * Lives in the companion object, so one local preview view built from the application context
     * is shared by every instance of this activity.
     */
    companion object {
         // 获取本地视频的 TextureView
         @SuppressLint("StaticFieldLeak")
         var localTextureView = TextureView(EltaTecApplication.context)
         private const val LOG_TAG = "MainActivity"

    }

}

/**
 * Design-time preview that renders only the tab row.
 */
@Preview(showBackground = false)
@Composable
fun PreviewHomeTabBar() {
    MainTabRow()
}
