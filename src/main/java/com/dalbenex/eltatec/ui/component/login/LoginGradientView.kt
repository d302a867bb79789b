package com.dalbenex.eltatec.ui.component.login

import android.animation.ValueAnimator
import android.content.Context
import android.opengl.GLSurfaceView
import android.view.Choreographer

class LoginGradientView(context: Context) : GLSurfaceView(context), Choreographer.FrameCallback {
    private val renderer = LoginGradientRenderer()

    private var active = false
    /**
     * Null until the first frame, so a first frame with animators disabled still renders once.
     */
    private var lastAnimatorsEnabled: Boolean? = null

    init {
        setEGLContextClientVersion(2)
        setPreserveEGLContextOnPause(true)
        setRenderer(renderer)
        renderMode = RENDERMODE_WHEN_DIRTY
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun doFrame(frameTimeNanos: Long) {
        if (!active) return // 비활성 상태면 콜백 체인 중단 (다시 요청하지 않으므로 체인이 끊김)
        val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
        renderer.animate = animatorsEnabled
        // 애니메이션이 켜져 있으면 매 프레임 렌더하고, 꺼져 있으면 상태가 바뀔 때만 다시 그린다
        if (animatorsEnabled || lastAnimatorsEnabled != animatorsEnabled) requestRender()
        lastAnimatorsEnabled = animatorsEnabled
        Choreographer.getInstance().postFrameCallback(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val density = resources.displayMetrics.density
        val fixedW = (w / density).toInt().coerceAtLeast(1)
        val fixedH = (h / density).toInt().coerceAtLeast(1)
        // The buffer is sized in dp, not pixels, so the gradient renders at lower resolution and
        // is scaled up: 1080x2400 px at density 3.0 gives 360x800. The minimum of 1 avoids a
        // zero-size surface.
        holder.setFixedSize(fixedW, fixedH)
    }

    /** 중복 호출돼도 실제로 상태가 바뀔 때만 onResume/onPause를 호출한다. */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (value) {
            // 다시 활성화될 때 렌더러의 마지막 프레임 시간을 GL 스레드에서 초기화
            queueEvent { renderer.lastFrameTimeNanos = 0L }
            onResume()
            requestRender()
            Choreographer.getInstance().postFrameCallback(this)
        } else {
            // Removed before pausing, so no pending frame requests a render on the paused surface.
            Choreographer.getInstance().removeFrameCallback(this)
            onPause()
        }
    }
}
