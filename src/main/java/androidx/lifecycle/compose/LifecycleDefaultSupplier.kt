/*
 * Supplies default or initial values through one callable: each call runs the branch picked by
 * selector and returns a constant, Unit or a newly built object, or throws. Nothing is cached
 * between calls, so branches that build objects (HTTP clients, main-looper handlers, Compose
 * states) hand back a new instance on every invoke. Besides touching classes, branch 4 is the only
 * one with a side effect: it stops voice playback if any is active.
 */
package androidx.lifecycle.compose

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService
import com.dalbenex.eltatec.ui.component.common.media.MediaPlayerHost
import com.dalbenex.eltatec.ui.component.common.media.LocalSpeechOutput
import com.dalbenex.eltatec.ui.component.common.media.SystemSpeechOutput
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.bottomsheet.GuidelineGutter
import com.dalbenex.eltatec.ui.component.main.layout.LocalNavigationRibbonEdges
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonEdges
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterScene
import com.dalbenex.eltatec.ui.component.main.screen.tree.RelationshipTreeSimulation
import okhttp3.OkHttpClient

// Shared body of several no-argument lambdas; [selector] picks which one runs.
// The bare references only make sure the owning class is initialized.
class LifecycleDefaultSupplier(@JvmField val selector: Int) : () -> Any? {
    /**
     * The return type is Any? so each branch can return its own type; callers must cast the result
     * to whatever their selector produces.
     */
    override fun invoke(): Any? {
        when (selector) {
            0 -> {
                LocalLifecycleOwner
                // Selector 0 never returns: any call fails with IllegalStateException.
                throw IllegalStateException("CompositionLocal LocalLifecycleOwner not present")
            }

            1 -> {
                LocalViewModelStoreOwner
                // Selector 1 yields null, so callers must handle a missing owner.
                return null
            }

            // A new client with default settings on every call; callers that want one shared
            // client must keep the result themselves.
            2 -> return OkHttpClient()
            3 -> {
                UnifiedContentService.INITIAL_VALUE
                // Milliseconds from the monotonic clock: integer division truncates, so
                // 2,500,999,999 ns gives 2500. Only differences between two readings carry
                // meaning, since nanoTime has an arbitrary origin.
                return System.nanoTime() / 1000000
            }

            4 -> {
                MediaPlayerHost
                // Playback is stopped only if it is active; the branch then returns Unit.
                VoicePlayback.stopIfActive()
                return Unit
            }

            5 -> {
                SystemSpeechOutput.Companion
                return Unit
            }

            6 -> return Unit
            7 -> {
                LocalSpeechOutput
                return SystemSpeechOutput()
            }

            8 -> {
                VoicePlayback
                // The handler is bound to the main looper, so work posted to it runs on the UI
                // thread whatever thread made the call.
                return Handler(Looper.getMainLooper())
            }

            // Selectors 9 and 10 each build a new empty-text state and 11 a new false flag, so
            // separate calls never share a state.
            9 -> return mutableStateOf("")
            10 -> return mutableStateOf("")
            11 -> return mutableStateOf(false)
            12 -> return Unit
            13 -> return Unit
            14 -> {
                GuidelineGutter
                return Unit
            }

            15 -> return Unit
            16 -> {
                LocalNavigationRibbonEdges
                return NavigationRibbonEdges()
            }

            // Constant 1.0f, boxed because the result is Any?.
            17 -> return 1.0f
            18 -> {
                CharacterScene.Companion
                // Redirects that switch between HTTP and HTTPS are not followed, so such a
                // response reaches the caller as is; every other setting keeps the OkHttp default.
                return OkHttpClient.Builder()
                    .followSslRedirects(false)
                    .build()
            }

            else -> {
                RelationshipTreeSimulation.Companion
                // Any selector outside 0 to 18, negatives included, lands here and gets a
                // main-looper Handler.
                return Handler(Looper.getMainLooper())
            }
        }
    }
}
