/*
 * Builds one zero-argument function object whose invoke picks a behaviour by branch and casts the
 * three stored values to the types that branch expects. Most branches clear or set Compose state
 * flags and call the stored callbacks in a fixed order. One branch opens the app's system settings
 * page, and branch 10 re-encodes an avatar image file as JPEG or HEIC. encodeAvatarHeic runs
 * HeifWriter on its own handler thread and tears that thread down in nested finally blocks.
 */
package androidx.lifecycle.compose

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.heifwriter.HeifWriter
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.dalbenex.eltatec.data.model.websocket.UserGroupResponse
import com.dalbenex.eltatec.ui.component.chat.ChatPresentationState
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.layout.menuFontSize
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.main.screen.playback.PlaybackUiState
import com.dalbenex.eltatec.ui.component.main.screen.playback.setBooleanState
import com.dalbenex.eltatec.utils.AvatarColorProfile
import com.dalbenex.eltatec.utils.AvatarUploadFormat
import com.dalbenex.eltatec.utils.CloseUtils
import com.dalbenex.eltatec.utils.DynamicLayoutNode
import com.dalbenex.eltatec.utils.colorPreserved
import com.dalbenex.eltatec.utils.decodeAvatarBitmap
import com.dalbenex.eltatec.utils.iccProfileTag
import com.dalbenex.eltatec.utils.LocalDynamicLayoutPlaybackContext
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Runs one of several UI callbacks, selected by [branch], over the captured values [first], [second] and [third]. */
class LifecycleSwitchFunction0 : () -> Any? {
    /**
     * Chooses the case in invoke: 0 to 10 select their own cases, and any other value falls
     * through to else.
     */
    @JvmField
    val branch: Int

    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    @JvmField
    val third: Any?

    constructor(first: Any?, branch: Int, second: Any?, third: Any?) {
        this.branch = branch
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Same fields as the other constructor; here the action goes into third and the branch comes last.
     */
    constructor(action: () -> Any?, first: Any?, second: Any?, branch: Int) {
        this.branch = branch
        this.third = action
        this.first = first
        this.second = second
    }

    /**
     * A stored value of the wrong type throws ClassCastException at its cast; casts to function
     * and generic types check only the raw type, so a wrong parameter type fails later, when the
     * value is used.
     */
    override fun invoke(): Any? = when (branch) {
        // Runs action only when the lifecycle is at or above state: with state STARTED, a current
        // state of RESUMED runs it and CREATED skips it.
        0 -> {
            val owner = first as LifecycleOwner
            val state = second as Lifecycle.State
            val action = third as () -> Unit
            if (owner.lifecycle.currentState.isAtLeast(state)) action()
            Unit
        }
        1 -> {
            val onGroupSelect = first as (UserGroupResponse) -> Unit
            val ps = second as ChatPresentationState
            (third as MutableState<Boolean>).value = false
            // third is already false here; the !! throws NullPointerException when parentGroup is
            // null.
            onGroupSelect(ps.parentGroup!!)
        }
        // The flag is cleared before the callback gets the selected group.
        2 -> {
            val onGroupSelect = first as (UserGroupResponse) -> Unit
            val group = second as UserGroupResponse
            (third as MutableState<Boolean>).value = false
            onGroupSelect(group)
        }
        // action runs before onSend receives the text.
        3 -> {
            val action = third as () -> Unit
            val onSend = first as (String) -> Unit
            val displayedText = second as String
            action()
            onSend(displayedText)
        }
        // Both states are read at call time, so onSubmit gets their current values, which may be
        // null.
        4 -> {
            val onSubmit = first as (String?, String?) -> Unit
            val emailInput = second as State<String?>
            val passwordInput = third as State<String?>
            onSubmit(emailInput.value, passwordInput.value)
        }
        5 -> {
            val showLoginModal = first as MutableState<Boolean>
            val showWelcomeModal = second as MutableState<Boolean>
            val action = third as () -> Unit
            // Order is fixed: clear first, run the action, then set second.
            showLoginModal.value = false
            action()
            showWelcomeModal.value = true
            Unit
        }
        // action runs before authAction gets screen.
        6 -> {
            val action = third as () -> Unit
            val authAction = first as (MainScreen) -> Unit
            val screen = second as MainScreen
            action()
            authAction(screen)
        }
        // Clears the alert, then uses the launcher to open the system details settings page for
        // this app, built from a package Uri that carries context.packageName.
        7 -> {
            val launcher = first as ManagedActivityResultLauncher<Intent, *>
            val showLocationAlert = second as MutableState<Boolean>
            val context = third as Context
            val fontSize = menuFontSize
            showLocationAlert.value = false
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", context.packageName, null)
            }
            launcher.launch(intent)
        }
        // A non-null accuracy cancels any running export and clears export and progress; a null
        // accuracy hides the static view and raises replay by one, e.g. 2 becomes 3. When ps is
        // null, every assignment is skipped.
        8 -> {
            val accuracy = first as Double?
            val ps = second as PlaybackUiState?
            (third as MutableState<Boolean>).value = false
            if (accuracy != null) {
                ps?.export?.cancel()
                ps?.export = null
                ps?.progress = null
            } else {
                ps?.showStatic = false
                ps?.replay = ps.replay + 1
            }
            Unit
        }
        // Clears the flag, shows the static view if ps exists, then asks the view model for a
        // save.
        9 -> {
            val ps = first as PlaybackUiState?
            val vm = second as MainViewModel
            setBooleanState(third as MutableState<Boolean>, false)
            ps?.showStatic = true

            vm.setExperienceSummarySaveRequest(true)
        }
        // Returns false without writing when the source can't be decoded. JPEG output uses quality
        // 80, and the decoded bitmap is recycled whether encoding succeeds or throws.
        10 -> {
            val source = first as java.io.File
            val format = second as AvatarUploadFormat
            val output = third as java.io.File
            val srcBitmap = decodeAvatarBitmap(source) ?: return false
            try {
                when (format) {
                    AvatarUploadFormat.JPEG ->
                        FileOutputStream(output).use { srcBitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
                    AvatarUploadFormat.HEIC -> encodeAvatarHeic(srcBitmap, output)
                }
            } finally {
                srcBitmap.recycle()
            }
        }
        else -> {
            val navigateToWithMode = first as (Int) -> Unit
            val sec = second as DynamicLayoutNode.SeriesMember
            val showEpisodePicker = third as MutableState<Boolean>
            val playback = LocalDynamicLayoutPlaybackContext
            showEpisodePicker.value = false
            navigateToWithMode(sec.squareId)
        }
    }

    /**
     * Encodes [srcBitmap] to [output] as HEIC. Returns false when the bitmap has no colour space
     * or no HEIC/HEVC encoder is available.
     */
    private fun encodeAvatarHeic(srcBitmap: android.graphics.Bitmap, output: java.io.File): Boolean {
        val srcColorSpace = srcBitmap.colorSpace ?: return false
        // Non-sRGB sources get their ICC profile embedded into the encoded file afterwards.
        val iccProfile = if (srcColorSpace.isSrgb) {
            null
        } else {
            iccProfileTag(srcBitmap)
        }
        // Looks through every codec for an encoder that lists the HEIC image or HEVC video MIME
        // type.
        val hasHeicEncoder = android.media.MediaCodecList(android.media.MediaCodecList.ALL_CODECS)
            .codecInfos.any { codec ->
                codec.isEncoder && codec.supportedTypes.any {
                    it == android.media.MediaFormat.MIMETYPE_IMAGE_ANDROID_HEIC ||
                        it == android.media.MediaFormat.MIMETYPE_VIDEO_HEVC
                }
            }
        if (!hasHeicEncoder) return false

        // HeifWriter runs on its own handler thread; the latch lets the teardown wait until that
        // thread has processed a final message.
        val encodeThread = android.os.HandlerThread("AvatarEncoder").apply { start() }
        val encodeHandler = android.os.Handler(encodeThread.looper)
        val finished = CountDownLatch(1)
        var argbBitmap: Bitmap? = null
        var writer: HeifWriter? = null
        try {
            // The encoder takes ARGB_8888 input, kept in the source colour space.
            val argb = if (srcBitmap.config == Bitmap.Config.ARGB_8888) {
                srcBitmap
            } else {
                Bitmap.createBitmap(
                    srcBitmap.width, srcBitmap.height, Bitmap.Config.ARGB_8888,
                    srcBitmap.hasAlpha(), srcColorSpace
                ).also { Canvas(it).drawBitmap(srcBitmap, 0f, 0f, null) }
            }
            // Stored outside the try so the finally block can recycle a converted copy.
            argbBitmap = argb
            val builder = HeifWriter.Builder(
                output.absolutePath, srcBitmap.width, srcBitmap.height, HeifWriter.INPUT_MODE_BITMAP
            )
            builder.setQuality(80)
            builder.setHandler(encodeHandler)
            writer = builder.build()
            // HeifWriter needs start before addBitmap and stop after it; one bitmap gives a
            // single-image file.
            writer.start()
            writer.addBitmap(argb)
            writer.stop(0)
            // For non-sRGB sources, the written file is rewritten with the profile embedded,
            // decoded again and compared with argb; check throws IllegalStateException on a
            // mismatch or a failed decode, and the decoded bitmap is recycled either way.
            iccProfile?.let { tag ->
                output.writeBytes(AvatarColorProfile.embedIccProfile(output.readBytes(), tag))
                // Decode the result again and require the colours to match.
                val decoded = decodeAvatarBitmap(output)
                val preserved = try {
                    decoded?.let { colorPreserved(argb, it) } ?: false
                } finally {
                    decoded?.recycle()
                }
                check(preserved) { "Avatar colour profile was not preserved" }
            }
            return true
        } finally {
            // Teardown closes the writer, then ends the thread, then recycles the converted
            // bitmap; the nested finally blocks make each step run even if an earlier one throws.
            try {
                try {
                    writer?.let { CloseUtils.closeAndAwaitTermination(it) }
                } finally {
                    encodeHandler.post { finished.countDown() }
                    encodeThread.quitSafely()
                    try {
                        // Waits at most 2 seconds; an interrupt is not swallowed but set again on
                        // the current thread.
                        finished.await(2, TimeUnit.SECONDS)
                    } catch (e: InterruptedException) {
                        Thread.currentThread().interrupt()
                    }
                }
            } finally {
                val converted = argbBitmap
                // The identity check keeps the source from being recycled here, because the caller
                // in branch 10 recycles it in its own finally block.
                if (converted != null && converted !== srcBitmap) converted.recycle()
            }
        }
    }
}
