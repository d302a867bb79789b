/*
 * Maps one input to one output, with the mapping chosen by variant at construction, so the object
 * can be used wherever a plain single-argument function is expected. Each branch casts the input
 * to the type it needs, so an input of the wrong type throws ClassCastException. Branches range
 * from pure conversions to side effects: sending a content-seen request over the application's web
 * socket, starting the upload service, clipping drawn content, filling a keyframe spec, and
 * marking semantics. Variants with no branch return Unit.
 */
package androidx.savedstate.serialization

import android.content.Context
import android.content.Intent

import androidx.compose.animation.core.AnimationVector4D
import androidx.compose.animation.core.KeyframesSpec
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.savedstate.serialization.serializers.SparseArraySerializer

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.dalbenex.eltatec.EltaTecApplication
import com.dalbenex.eltatec.data.model.WikiSegment
import com.dalbenex.eltatec.data.model.websocket.ContentListResponse
import com.dalbenex.eltatec.data.model.websocket.ContentSeenAddRequest
import com.dalbenex.eltatec.data.model.websocket.OnlineModeIncomingRequest
import com.dalbenex.eltatec.data.model.websocket.OnlineModeOutgoingRequest
import com.dalbenex.eltatec.data.model.websocket.decodeGamePlayback
import com.dalbenex.eltatec.data.model.websocket.decodeGeoGameState
import com.dalbenex.eltatec.data.websocket.service.OnlineModeManager
import com.dalbenex.eltatec.data.websocket.service.PendingContentRequest
import com.dalbenex.eltatec.service.ContentUploadService
import com.dalbenex.eltatec.ui.component.common.barista.BaristaEyeShape
import com.dalbenex.eltatec.ui.component.debug.DebugFrameSample

import java.util.UUID

import kotlinx.serialization.KSerializer

/** Single-argument function whose behavior is selected by [variant]. */
class SerializationMapper(val variant: Int) : (Any?) -> Any? {

    /** The manager is not retained. */
    constructor(@Suppress("UNUSED_PARAMETER") manager: OnlineModeManager, variant: Int) : this(variant)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        return when (variant) {
            // Uses the first serializer in the list as the element serializer; an empty list
            // throws NoSuchElementException.
            0 -> SparseArraySerializer((value as List<*>).first() as KSerializer<Any?>)
            // Formats the byte as two lowercase hex digits, with negative bytes read as unsigned:
            // 10 gives "0a" and -1 gives "ff".
            1 -> String.format("%02x", value as Byte)
            2 -> (value as WikiSegment).text
            3 -> Unit
            4 -> decodeGamePlayback((value as JsonElement).asJsonObject)
            5 -> {
                val json = (value as JsonElement).asJsonObject
                // Gson can leave the list fields null when their keys are missing or null, so the
                // lines that follow replace those with empty lists.
                val response = Gson().fromJson(json, ContentListResponse::class.java)
                val squareContent = response.squareContent ?: emptyList()
                val pagingSquareContent = response.pagingSquareContent ?: emptyList()
                val contentList = response.contentList ?: emptyList()
                // For a payload of {"contentList": []}, hasContentList is true, hasSquareContent
                // is false, and squareContent becomes an empty list; pagingSquareContent has no
                // presence flag.
                val hasSquareContent = json.has("squareContent") && !json.get("squareContent").isJsonNull
                // Records which lists were actually present in the payload.
                response.copy(
                    hasContentList = json.has("contentList") && !json.get("contentList").isJsonNull,
                    hasSquareContent = hasSquareContent,
                    squareContent = squareContent,
                    pagingSquareContent = pagingSquareContent,
                    contentList = contentList,
                )
            }
            6 -> decodeGeoGameState((value as JsonElement).asJsonObject)
            // A createTime that cannot be parsed becomes Long.MIN_VALUE, which compares lower than
            // any parsed time.
            7 -> OnlineModeManager.parseTimestamp((value as OnlineModeIncomingRequest).createTime)
                ?: Long.MIN_VALUE
            8 -> (value as OnlineModeIncomingRequest).requestId
            9 -> OnlineModeManager.parseTimestamp((value as OnlineModeOutgoingRequest).createTime)
                ?: Long.MIN_VALUE
            10 -> (value as OnlineModeOutgoingRequest).requestId
            11 -> String.format("%02x", value as Byte)
            12 -> {
                val codes = value as List<String>
                val requestId = UUID.randomUUID().toString()
                val webSocketClient = EltaTecApplication.webSocketClient
                val request = ContentSeenAddRequest(codes, "planet_spotlight")
                // Each call sends a new request with a fresh id under the kind "planet_spotlight";
                // it returns that id when the client accepts the send and null when it does not.
                if (!webSocketClient.sendRequest("content_seen_add", false, requestId, request)) null else requestId
            }
            // True when the pending request's key carries a viewport.
            13 -> ((value as Map.Entry<*, *>).value as PendingContentRequest).key.viewport != null
            14 -> ((value as Map.Entry<*, *>).value as PendingContentRequest).key.viewport != null
            15 -> {
                val operationId = value as String
                var started = false
                // The upload service is only started while the app is in the foreground.
                if (ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    try {
                        val context: Context = EltaTecApplication.context
                        // The operation id travels to the service as the "upload_operation" extra.
                        ContextCompat.startForegroundService(
                            context,
                            Intent(context, ContentUploadService::class.java).putExtra("upload_operation", operationId)
                        )
                        started = true
                    } catch (e: RuntimeException) {
                        // The service could not be started; report false.
                    }
                }
                // True only when the app was resumed and the start call returned without a
                // RuntimeException.
                started
            }
            16 -> {
                val shape = value as BaristaEyeShape
                // This is the inverse of variant 17. Height, width, tilt and lift map to v1 through
                // v4 in that order, and both branches must keep it.
                AnimationVector4D(
                    shape.height.toFloat(),
                    shape.width.toFloat(),
                    shape.tilt.toFloat(),
                    shape.lift.toFloat()
                )
            }
            17 -> {
                val vector = value as AnimationVector4D
                // Values go through Float, so a round trip from 16 back through 17 can lose
                // precision: a height of 1.1 comes back as about 1.100000023841858.
                BaristaEyeShape(vector.v1.toDouble(), vector.v2.toDouble(), vector.v3.toDouble(), vector.v4.toDouble())
            }
            18 -> Unit
            19 -> Unit
            // Variants 20 to 25 each read one per-frame stage duration, in nanoseconds, from the
            // sample.
            20 -> (value as DebugFrameSample).animationDurationNanos
            21 -> (value as DebugFrameSample).layoutMeasureDurationNanos
            22 -> (value as DebugFrameSample).drawDurationNanos
            23 -> (value as DebugFrameSample).syncDurationNanos
            24 -> (value as DebugFrameSample).commandIssueDurationNanos
            25 -> (value as DebugFrameSample).unknownDelayDurationNanos
            26 -> {
                val scope = value as ContentDrawScope
                with(scope) {
                    // Widens the clip beyond the bounds by 48dp horizontally and 8dp vertically.
                    val horizontalExtent = 48.dp.toPx()
                    val verticalExtent = 8.dp.toPx()
                    // With a 100 by 40 px size at a density of 2, the clip runs from (-96, -16) to
                    // (196, 56), intersected with any clip already in effect.
                    clipRect(
                        -horizontalExtent,
                        -verticalExtent,
                        size.width + horizontalExtent,
                        size.height + verticalExtent,
                        ClipOp.Intersect
                    ) {
                        this@with.drawContent()
                    }
                }
                Unit
            }
            27 -> {
                val config = value as KeyframesSpec.KeyframesSpecConfig<Float>
                with(config) {
                    // Over 360 ms the value swings -8, 8, -6, 6, -3 and settles at 0, so each
                    // swing is smaller than the one before; time 0 keeps the animation's start
                    // value.
                    durationMillis = 360
                    (-8.0f) at 45
                    8.0f at 90
                    (-6.0f) at 150
                    6.0f at 210
                    (-3.0f) at 270
                    0.0f at 360
                }
                Unit
            }
            // Marks the node as a heading for accessibility services.
            28 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            else -> Unit
        }
    }
}
