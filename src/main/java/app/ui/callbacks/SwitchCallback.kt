/*
 * Bundles twelve unrelated callbacks into one function object that picks its behaviour from the
 * integer kind: drawing, text and focus handling, permission results, tab selection, semantics and
 * blurred shadows. Both constructor values arrive untyped and each branch casts them to the types
 * it needs, and it casts the single argument p1 the same way. A caller must therefore pair each
 * kind with values of the matching types, or invocation fails with a ClassCastException. Any kind
 * outside 0 to 10 falls through to shadow drawing.
 */
package app.ui.callbacks

import android.Manifest
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.asAndroidPath
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.main.MainActivity
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel
import com.eltatec.ui.component.main.screen.MainScreen
import com.dalbenex.eltatec.ui.component.main.screen.tree.CapturedSnapDisposable
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcShadowToken
import com.dalbenex.eltatec.utils.AppFeedback
import com.dalbenex.eltatec.utils.PermissionType

/**
 * Captures two values whose meaning depends on kind; nothing is checked at construction, so a
 * mismatch only shows up when the callback runs.
 */
class SwitchCallback(
    private val primary: Any?,
    private val secondary: Any?,
    private val kind: Int
) : (Any?) -> Any? {
    /**
     * Most branches yield Unit; kind 9 instead returns the object it builds, so callers of that
     * kind rely on the return value.
     */
    override fun invoke(p1: Any?): Any? = when (kind) {
        // The argument is ignored here; only the captured handler and runnable matter.
        0 -> {
            // Cancels the delayed resume posted on the handler
            (primary as android.os.Handler).removeCallbacks(secondary as Runnable)
            Unit
        }
        1 -> {
            val offsetParam = primary as MutableState<Float>
            val maxHeight = secondary as BoxWithConstraintsScope
            p1.let { d ->
                d as DrawScope
                val offset = Offset(0f, (offsetParam.value))
                // Half the draw width by a third of the container's max height, e.g. a 1080 px
                // wide scope with 900 px max height gives a 540 by 300 px rectangle whose top edge
                // sits at the offset state's y value.
                val size = Size(d.size.width / 2f, with(d) { maxHeight.maxHeight.toPx() } / 3f)
                d.drawRoundRect(
                    color = (FcColors.onSurface.copy(alpha = 0.75f)),
                    topLeft = offset,
                    size = size,
                    cornerRadius = CornerRadius(20f, 20f)
                )
            }
        }
        2 -> {
            val onTextChanged = primary as (String) -> Unit
            val textState = secondary as String
            (p1 as Boolean?).let { hasFocus ->
                when (hasFocus) {
                    // A null focus value does nothing, while any non-Boolean argument throws at
                    // the cast above.
                    true -> onTextChanged(textState)
                    false -> {
                        // Losing focus shows a message instead of reporting text, so the text
                        // callback only fires on gaining focus.
                        AppFeedback.showMessage(R.string.communication_guideline_text)
                    }
                    null -> {
                        Unit
                    }
                }
            }
            Unit
        }
        3 -> {
            val text = primary as MutableState<String>
            val isFetchingLink = secondary as MutableState<Boolean>
            (p1 as String).let { link ->
                text.value = link
                // The link text is stored before the fetching flag is cleared, so when the flag
                // drops the new text is already set.
                isFetchingLink.value = false
            }
        }
        4 -> {
            val onTextChanged = primary as (String) -> Unit
            val text = secondary as MutableState<String>
            (p1 as String).let { latestValue ->
                val result = latestValue.replace("\n", "")
                text.value = result
                onTextChanged(result)
            }
        }
        5 -> {
            val activity = primary as MainActivity?
            val showPermissionRationale = secondary as MutableState<Boolean>
            // True only raises the rationale flag; on false the dialog is shown only when the
            // system would not show its own rationale, and nothing happens if the activity is
            // null.
            if (p1 as Boolean) showPermissionRationale.value = true
            else if (activity != null) {
                if (!activity.shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                    activity.showPermissionDialogInCompose(PermissionType.RECORD_AUDIO)
                }
            }
            Unit
        }
        6 -> {
            val url = primary as String
            val playbackProgress = secondary as MutableState<Float?>
            (p1 as Long).let { _ ->
                val progress =
                    VoicePlayback.getProgress(
                        key = url,
                        duration = null
                    )
                playbackProgress.value = progress
            }
        }
        7 -> {
            val alphaPaint = primary as Paint
            val alphaAnim = secondary as State<Float>
            p1.let { d ->
                d as ContentDrawScope
                // Fully opaque content is drawn directly, and zero, negative or NaN alpha draws
                // nothing, since !(x > 0f) is true for NaN; only values strictly between 0 and 1
                // pay for an offscreen layer.
                when {
                    alphaAnim.value >= 1f -> d.drawContent()
                    !(alphaAnim.value > 0f) -> Unit
                    else -> {
                        val canvas = d.drawContext.canvas
                        alphaPaint.alpha = alphaAnim.value
                        // The layer is padded by 32 dp on every side, e.g. 80 px at density 2.5,
                        // so content drawn beyond the node's bounds is not clipped by the layer.
                        val p = with(d) { 32.dp.toPx() }
                        val saveBounds = Rect(-p, -p, d.size.width + p, d.size.height + p)
                        // The layer applies the paint's alpha to everything drawn inside it;
                        // restore below must follow or later drawing stays in the layer.
                        canvas.saveLayer(saveBounds, alphaPaint)
                        d.drawContent()
                        canvas.restore()
                    }
                }
            }
        }
        8 -> {
            val viewModel = primary as MainViewModel
            val planetViewModel = secondary as PlanetViewModel
            (p1 as MainScreen).let {
                viewModel.selectScreen(it)
                // Tabs are matched by their text, so the settings reset runs only when that text
                // equals the constant exactly.
                if (it.text == EltaTecApplication.SETTING_TAB) {
                    viewModel.updateSettingsFlag(false)
                    viewModel.refreshSettings()
                    viewModel.updateSettingsState(false)
                }
                if (it.text == EltaTecApplication.PLANET_TAB) {
                    planetViewModel.mapCameraOptionsReset = true
                }
            }
            Unit
        }
        9 -> {
            val paint = primary as android.graphics.Paint
            val value = secondary as androidx.compose.runtime.MutableState<android.graphics.Shader?>
            p1.let {
                // The argument is ignored; a fresh object wrapping the paint and shader state is
                // built on every call.
                CapturedSnapDisposable(paint, value)
            }
        }
        10 -> {
            val accessibilityLabel = primary as String
            val accessibilityState = secondary as String
            p1.let { sm ->
                sm as SemanticsPropertyReceiver
                sm.contentDescription = accessibilityLabel
                sm.stateDescription = accessibilityState
            }
        }
        else -> {
            val shape = primary as Shape
            val shadow = secondary as FcShadowToken
            p1.let { d ->
                d as DrawScope
                // The outline is rebuilt for the current size and layout direction on each draw.
                val outline = shape.createOutline(d.size, d.layoutDirection, d)
                val paint = android.graphics.Paint(
                    android.graphics.Paint.ANTI_ALIAS_FLAG
                )
                paint.color = shadow.color.toArgb()
                paint.style = android.graphics.Paint.Style.FILL
                // The blur radius is converted from dp to pixels with the scope's density before
                // the filter is made.
                paint.maskFilter = android.graphics.BlurMaskFilter(
                    with(d) { shadow.blurRadius.toPx() },
                    android.graphics.BlurMaskFilter.Blur.NORMAL
                )
                val fc = d.drawContext.canvas
                // Save and the matching restore at the end keep the shadow offset translation from
                // leaking into later drawing on the shared canvas.
                fc.nativeCanvas.save()
                fc.nativeCanvas.translate(
                    with(d) { shadow.offsetX.toPx() },
                    with(d) { shadow.offsetY.toPx() }
                )
                when (outline) {
                    is androidx.compose.ui.graphics.Outline.Rectangle -> {
                        fc.nativeCanvas.drawRect(
                            outline.rect.left, outline.rect.top, outline.rect.right, outline.rect.bottom, paint
                        )
                    }
                    is androidx.compose.ui.graphics.Outline.Rounded -> {
                        // A rounded outline is turned into a path, because the native canvas has
                        // no direct call for per-corner round rects.
                        val path = Path()
                        path.addRoundRect(outline.roundRect)
                        fc.nativeCanvas.drawPath(path.asAndroidPath(), paint)
                    }
                    is androidx.compose.ui.graphics.Outline.Generic -> {
                        fc.nativeCanvas.drawPath(outline.path.asAndroidPath(), paint)
                    }
                }
                fc.nativeCanvas.restore()
            }
        }
    }
}
