/*
 * Shows a full-size camera texture under an iris overlay whose progress animates toward 1 once the
 * model's preview state has hasRevealed set, and toward 0 otherwise. Hiding the composable resets
 * hasRevealed, so the next show replays the reveal. When the preview is visible and ready, the
 * effect waits 72 ms and then asks the model to reveal. A change to isReady or visible restarts
 * the effect and cancels any pending wait.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.animation.ValueAnimator
import android.content.Context
import android.view.TextureView
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * When system animators are turned off, snap() sets progress straight to 0 or 1 instead of running
 * a 450 ms tween.
 */
@Composable
internal fun ChatCameraPreviewContent(model: ChatViewModel, visible: Boolean, textureFactory: (Context) -> TextureView) { Box(contentAlignment = Alignment.TopStart) { AndroidView(factory = textureFactory, modifier = Modifier.fillMaxSize()); val preview = model.cameraPreviewState; LaunchedEffect(preview.isReady, visible) { if (!visible) { model.cameraPreviewState = preview.copy(hasRevealed = false) } else if (preview.isReady) { delay(72); model.revealCameraPreview() } }; val progress by animateFloatAsState(
    targetValue = if (preview.hasRevealed) 1f else 0f,
    animationSpec = if (ValueAnimator.areAnimatorsEnabled()) tween(450) else snap(),
    label = "cameraIris"
); ChatCameraIris(progress, Modifier.matchParentSize()) } }
