/*
 * Bundles eleven Compose callbacks into one Function1, and the tag picks the branch that runs.
 * invoke casts first and second to the values that branch needs and casts target to the receiver
 * Compose passes in. That receiver may be a graphics-layer scope, a draw scope, layout
 * coordinates, an outgoing message, an offset, a size, a disposable-effect scope or a semantics
 * receiver. Graphics-layer branches read progress or alpha states at layer time; other branches
 * draw, send, or write results into MutableState. If a tag is paired with values of other types,
 * the casts throw ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.dalbenex.eltatec.data.model.UnifiedContentQuote
import com.dalbenex.eltatec.data.model.websocket.SendMessageStruct
import java.util.UUID

/**
 * 聊天界面 Compose 切换的 作用域/回调。
 */
class ChatComposeBlock(
    private val first: Any?,
    private val second: Any?,
    private val tag: Int,
) : Function1<Any, Any?> {
    /**
     * Most branches yield Unit. Tag 1 yields a Boolean for whether the message was handed to the
     * socket, tag 6 a Boolean hit test, and tag 5 the DisposableEffectResult from onDispose.
     */
    override fun invoke(target: Any): Any? {
        return when (tag) {
            0 -> {
                val heightProgress = first as () -> Float
                val headerHeightProgress = second as () -> Dp
                val graphicsLayer = target as GraphicsLayerScope
                // Progress is clamped to 0..1, and heightTransformProgress reaches 1 at progress
                // 0.5. Fade and blur therefore finish halfway, while the scale keeps changing
                // until progress is 1.
                val progress = heightProgress().coerceIn(0f, 1f)
                val heightTransformProgress = (progress / 0.5f).coerceAtMost(1f)
                // The target scale is the header height in pixels divided by the layer width,
                // capped at 1. A zero width falls back to 1, meaning no shrink, so the division
                // never sees zero.
                val animFraction = if (graphicsLayer.size.width > 0f) {
                    val targetWidth = graphicsLayer.size.width
                    val sourceWidth = with(graphicsLayer) { headerHeightProgress().toPx() }
                    (sourceWidth / targetWidth).coerceAtMost(1f)
                } else {
                    1f
                }
                // The scale interpolates from 1 toward animFraction. For example, a header of 100
                // px on a 400 px layer gives a fraction of 0.25. At progress 0.25 this yields
                // scale 0.8125, alpha 0.5 and half the peak blur.
                val scale = 1f + (animFraction - 1f) * progress
                graphicsLayer.scaleX = scale
                graphicsLayer.scaleY = scale
                graphicsLayer.alpha = 1f - heightTransformProgress
                val blurPx = with(graphicsLayer) { ChatBottomPanelCollapse.sectionPeakBlur.toPx() } * heightTransformProgress
                // No render effect is set while the blur is zero, so at progress 0 the layer is
                // drawn without a blur pass.
                graphicsLayer.renderEffect = if (blurPx > 0f) {
                    BlurEffect(blurPx, blurPx)
                } else {
                    null
                }
            }

            1 -> {
                val messageSender = first as ChatCoordinator
                val chatState = second as UnifiedContentQuote?
                val message = target as SendMessageStruct
                // Only types 0 and 1 with mediaType 0 or 3 go through the delivery queue.
                // Everything else is sent directly with no request id and is not tracked.
                if (message.type in 0..1 &&
                    (message.mediaType == 0 ||
                            message.mediaType == 3)
                ) {
                    val chatViewModel = messageSender.chatViewModel
                    val webSocketClient = messageSender.webSocketClient
                    val connectStatus = webSocketClient.connectStatus
                    // When the socket reports it is not connected, the message is rejected with
                    // false and nothing is queued.
                    if (!connectStatus) {
                        return false
                    } else {
                        val localUserCode = messageSender.mainViewModel.userState.value.userCode
                        val deliveries = chatViewModel.deliveries
                        val pendingById = deliveries.pendingById
                        // Stale pending entries are pruned on every tracked send, before the new
                        // entry is added.
                        pendingById.entries.removeAll { entry -> deliveries.isStale(entry.value) }
                        // The pending entry gets a fresh random UUID as its id, which is also
                        // passed to sendMessage as the request id. It starts in SENDING status,
                        // stamped with deliveries.clock() and the quoted content.
                        val p = ChatDeliveryQueue.Pending(
                            UUID.randomUUID().toString(),
                            localUserCode,
                            message.copy(),
                            deliveries.clock(),
                            chatState,
                            ChatDeliveryStatus.SENDING,
                        )
                        // The entry is stored before the send. It is removed again if sendMessage
                        // returns false, so only accepted sends remain in pendingById.
                        pendingById[p.id] = p
                        val sent = webSocketClient.sendMessage(p.payload, p.id)
                        if (sent) {
                            // trackDelivery runs only after sendMessage accepted the payload.
                            messageSender.trackDelivery(p)
                            true
                        } else {
                            chatViewModel.deliveries.pendingById.remove(p.id)
                            return false
                        }
                    }
                } else {
                    return messageSender.webSocketClient.sendMessage(
                        payload = message,
                        requestId = null,
                    )
                }
            }

            2 -> {
                val stripControlOffset = first as Offset
                val graphicsLayer = second as GraphicsLayer
                val scope = target as DrawScope
                // Shifting by the negative offset draws the layer so that its point at
                // stripControlOffset lands on this scope's origin. The finally block undoes the
                // shift even if drawLayer throws, so later drawing in this scope is not displaced.
                scope.drawContext.transform.translate(-stripControlOffset.x, -stripControlOffset.y)
                try {
                    scope.drawLayer(graphicsLayer)
                } finally {
                    scope.drawContext.transform.translate(stripControlOffset.x, stripControlOffset.y)
                }
            }

            3 -> {
                val palette = first as ChatGradientStyle
                val blurPaint = second as Paint
                val scope = target as DrawScope
                // Blob centres are fractions of the canvas width and height. The loop reads
                // rgbColors at indexes 1 to 3, so the palette needs at least four entries.
                val blobPositions =
                    listOf(
                        Offset(0.05f, 0.12f),
                        Offset(0.95f, 0.48f),
                        Offset(0.30f, 0.95f),
                    )
                // Every blob uses a radius of 0.8 times the longer side; for example, a 1000 × 600
                // canvas gives 800 px.
                val radius = scope.size.maxDimension * 0.8f
                blobPositions.forEachIndexed { i, _ ->
                    val raw = palette.rgbColors[i + 1].toLong()
                    // ORing in the top byte, which Color(Long) reads as alpha, makes each blob
                    // centre fully opaque whatever alpha the palette value carried.
                    val c = Color(raw or 0xFF000000)
                    val stops =
                        arrayOf(
                            0f to c,
                            0.30f to c.copy(alpha = 0.85f),
                            0.65f to c.copy(alpha = 0.30f),
                            1.00f to c.copy(alpha = 0.0f),
                        )
                    val center =
                        Offset(
                            blobPositions[i].x * scope.size.width,
                            blobPositions[i].y * scope.size.height,
                        )
                    // Each gradient fills the whole rect, fading to transparent at the radius, so
                    // later blobs paint over earlier ones where they overlap.
                    scope.drawRect(
                        brush =
                            Brush.radialGradient(
                                colorStops = *stops,
                                center = center,
                                radius = radius,
                            ),
                    )
                }
                // After all blobs are drawn, one rect with blurPaint covers the whole canvas.
                scope.drawContext.canvas.drawRect(0f, 0f, scope.size.width, scope.size.height, blurPaint)
            }

            4 -> {
                val container = first as LayoutCoordinates?
                val isVisibleState = second as MutableState<Boolean>
                val item = target as LayoutCoordinates
                // Visibility is false whenever the container is missing or detached.
                // localBoundingBoxOf is called with clipBounds false, so the box is the item's
                // full extent, not its clipped part.
                val attached = container?.takeIf { it.isAttached }
                val box = attached?.localBoundingBoxOf(item, false)
                // The item counts as visible when at least 90 % of its height lies within 0 to the
                // container height. For example, top −10 and bottom 90 in a 200 px container give
                // 90/100 = 0.9, so it is visible.
                isVisibleState.value = attached != null && box != null &&
                    visibleFraction(box.top, box.bottom, 0f, attached.size.height) >= 0.90f
            }

            5 -> {
                val onReturnToChat = first as (Boolean) -> Unit
                val processingChatClick = second as MutableState<Boolean>
                (target as DisposableEffectScope).onDispose {
                    onReturnToChat(false)
                    processingChatClick.value = false
                }
            }

            6 -> {
                val config = first as ChatBottomPanelCollapse
                val screenBoundsHintRef = second as MutableState<LayoutCoordinates?>
                val localRef = config
                val point = target as Offset
                // The hit test fails when there is no container coordinate, when the drag target
                // is null or detached, or when the container is detached. The point is compared in
                // the container's local coordinates.
                val containerBounds = screenBoundsHintRef.value ?: return false
                val bounds = localRef.dragTarget?.takeIf { it.isAttached } ?: return false
                val localPos = containerBounds.takeIf { it.isAttached }?.localBoundingBoxOf(bounds)
                val hit =
                    if (localPos == null || !localPos.contains(point)) {
                        false
                    } else {
                        true
                    }
                return hit
            }

            7 -> {
                val detailAlpha = first as State<Number>
                val collapseProgress = second as State<Number>
                val graphicsLayer = target as GraphicsLayerScope
                val alpha = detailAlpha.value.toFloat()
                graphicsLayer.alpha = alpha
                // The translation is a full layer height when collapseProgress is 0 and none at 1.
                // For example, 0.25 on a 200 px layer shifts it down 150 px.
                val translationFrames = 1f - collapseProgress.value.toFloat()
                graphicsLayer.translationY = translationFrames * graphicsLayer.size.height
            }

            8 -> {
                val folded = first as ChatFold
                val chatAlpha = second as State<Number>
                val graphicsLayer = target as GraphicsLayerScope
                // The two alphas multiply; for example, 0.5 and 0.8 give 0.4.
                graphicsLayer.alpha = chatAlpha.value.toFloat() * folded.others.value.toFloat()
            }

            9 -> {
                val density = first as Density
                val inputHeight = second as MutableState<Dp>
                val size = target as IntSize
                // The measured pixel height is converted to Dp with the given density; 300 px at
                // density 2 stores 150.dp.
                inputHeight.value = with(density) { size.height.toDp() }
            }

            else -> {
                val finalLabel = first as String
                val isDisabled = second as MutableState<Boolean>
                val node = target as SemanticsPropertyReceiver
                // The label is set only while the disabled flag is true; otherwise this block
                // leaves contentDescription untouched.
                if (isDisabled.value) {
                    node.contentDescription = finalLabel
                }
                Unit
            }
        }
    }
}

/** The share of [top]..[bottom] that lies within [start]..[end]: 0 when none of it does. */
private fun visibleFraction(top: Float, bottom: Float, start: Float, end: Int): Float =
    if (bottom <= top) 0f else ((minOf(bottom, end.toFloat()) - maxOf(top, start)) / (bottom - top)).coerceIn(0f, 1f)
