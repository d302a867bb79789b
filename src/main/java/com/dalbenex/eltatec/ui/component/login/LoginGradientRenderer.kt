/*
 * Draws an animated full-screen gradient with OpenGL ES 2.0 on the GLSurfaceView render thread.
 * onSurfaceCreated builds the shader program, onSurfaceChanged records the size, and onDrawFrame
 * advances LoginGradientMotion by the elapsed time and then draws one quad. The fragment shader
 * blends eight colors weighted by each pixel's distance to the eight moving points. If the shaders
 * fail to compile or link, each frame is cleared to a single solid color instead.
 */
package com.dalbenex.eltatec.ui.component.login

import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.dalbenex.eltatec.ui.component.theme.FcMotion
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

internal class LoginGradientRenderer : GLSurfaceView.Renderer {
    private val motion = LoginGradientMotion()
    /**
     * Volatile so that a write from another thread is seen by onDrawFrame on the render thread.
     */
    @Volatile var animate = true
    /**
     * Four vertices of two floats at four bytes each make 32 bytes: a triangle strip covering all
     * of clip space. Rewinding to position 0 makes glVertexAttribPointer read from the first
     * vertex.
     */
    private val vertexBuffer: FloatBuffer =
        ByteBuffer.allocateDirect(4 * 2 * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(floatArrayOf(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f))
                position(0)
            }

    private var program = 0
    private var positionHandle = 0
    private var pointsHandle = 0
    private var resolutionHandle = 0
    /**
     * Starting at 1 keeps the shader's divisions by resolution nonzero before the first size is
     * known.
     */
    private var width = 1
    private var height = 1
    /**
     * Zero means no previous frame, so the next frame only records the time and moves nothing.
     */
    var lastFrameTimeNanos = 0L

    override fun onSurfaceCreated(
        gl: GL10?,
        config: EGLConfig?,
    ) {
        val vertexShader =
            compileShader(
                GLES20.GL_VERTEX_SHADER,
                "attribute vec2 position; void main() { gl_Position = vec4(position, 0.0, 1.0); }",
            )
        // Each pixel's position is jittered by at most 2 pixels per axis. Its color is the average
        // of the colors, weighted by 1/(0.01 + d⁴), where d is the distance to each point; point i
        // shares its color with point i+4. Point y values are scaled by height/width because uv is
        // measured in widths, and pixel rows are flipped so y grows downward.
        val fragmentShader =
            compileShader(
                GLES20.GL_FRAGMENT_SHADER,
                """
precision highp float;
uniform vec2 resolution;
uniform vec2 points[8];
vec2 hash23(vec3 p) {
    p = fract(p * vec3(443.897, 441.423, 0.0973));
    p += dot(p, p.yzx + 19.19);
    return fract((p.xx + p.yz) * p.zy);
}
vec3 colorAt(int i) {
    if (i == 0 || i == 4) return vec3(254.0, 116.0, 97.0) / 255.0;
    if (i == 1 || i == 5) return vec3(243.0, 8.0, 32.0) / 255.0;
    if (i == 2 || i == 6) return vec3(250.0, 193.0, 208.0) / 255.0;
    return vec3(193.0, 123.0, 126.0) / 255.0;
}
void main() {
    vec2 pixel = vec2(gl_FragCoord.x - 0.5, resolution.y - gl_FragCoord.y - 0.5);
    vec2 noise = hash23(vec3(pixel / resolution.x, 0.0));
    vec2 uv = (pixel + sin(noise * 6.28318530718) * 2.0) / resolution.x;
    vec3 color = vec3(0.0);
    float total = 0.0;
    for (int i = 0; i < 8; i++) {
        vec2 delta = uv - points[i] * vec2(1.0, resolution.y / resolution.x);
        float distanceSquared = dot(delta, delta);
        float contribution = 1.0 / (0.01 + distanceSquared * distanceSquared);
        color += colorAt(i) * contribution;
        total += contribution;
    }
    gl_FragColor = vec4(color / total, 1.0);
}
""",
            )
        program = 0
        if (vertexShader != 0 && fragmentShader != 0) {
            val linkedProgram = GLES20.glCreateProgram()
            GLES20.glAttachShader(linkedProgram, vertexShader)
            GLES20.glAttachShader(linkedProgram, fragmentShader)
            GLES20.glLinkProgram(linkedProgram)
            // Shaders already attached are only flagged for deletion and stay in use until the
            // program itself is deleted.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
            val linkStatus = IntArray(1)
            GLES20.glGetProgramiv(linkedProgram, GLES20.GL_LINK_STATUS, linkStatus, 0)
            if (linkStatus[0] != 0) {
                program = linkedProgram
            } else {
                GLES20.glGetProgramInfoLog(linkedProgram)
                GLES20.glDeleteProgram(linkedProgram)
            }
        } else {
            // One of the two ids may be 0 here, and GL ignores deleting 0.
            GLES20.glDeleteShader(vertexShader)
            GLES20.glDeleteShader(fragmentShader)
        }
        positionHandle = GLES20.glGetAttribLocation(program, "position")
        pointsHandle = GLES20.glGetUniformLocation(program, "points")
        resolutionHandle = GLES20.glGetUniformLocation(program, "resolution")
        // Resetting this after the surface is recreated keeps the time spent without a surface
        // from being integrated as one step.
        lastFrameTimeNanos = 0L
    }

    override fun onSurfaceChanged(
        gl: GL10?,
        width: Int,
        height: Int,
    ) {
        this.width = width
        this.height = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val now = System.nanoTime()
        if (animate && lastFrameTimeNanos != 0L) {
            // A 2 s stall is clamped to a 0.1 s step. At 60 fps, dt ≈ 0.0167 s; if beatsPerMinute
            // is 90, speedScale = 0.25 and delta ≈ 0.0021.
            val dt = ((now - lastFrameTimeNanos) / 1_000_000_000.0).coerceIn(0.0, 0.1)
            val speedScale = (0.25f * (FcMotion.beatsPerMinute / 90.0).toFloat()).toDouble()
            val random = motion.random
            val targets = motion.targets
            val points = motion.points

            if (dt > 0.0 && speedScale > 0.0) {
                // Damped spring (damping ratio 0.2, natural frequency 1.5) pulling each point toward its target.
                val delta = (dt * speedScale) * 0.5
                val dampedFrequency = sqrt(0.96) * 1.5
                // The constant is the damping ratio times the natural frequency, 0.2·1.5, and 2.25
                // below is 1.5². The two updates are the exact underdamped solution over one step,
                // so they stay stable for any delta.
                val expDecay = exp(-0.30000000000000004 * delta)
                val angular = delta * dampedFrequency
                val cosT = cos(angular)
                val sinT = sin(angular)
                for (i in points.indices) {
                    val target = targets[i]
                    val x = points[i] - target
                    val v = motion.velocities[i]
                    points[i] = (((0.30000000000000004 * x + v) / dampedFrequency * sinT + x * cosT) * expDecay + target).toFloat()
                    motion.velocities[i] = (v * cosT - (2.25 * x + 0.30000000000000004 * v) / dampedFrequency * sinT) * expDecay
                }
                var i = 0
                while (i < points.size) {
                    // Once either coordinate comes within 0.125 of its target, the whole pair gets
                    // a new random target, so the points never settle.
                    if (abs(points[i] - targets[i]) < 0.125 || abs(points[i + 1] - targets[i + 1]) < 0.125) {
                        targets[i] = random.nextDouble()
                        targets[i + 1] = random.nextDouble()
                    }
                    i += 2
                }
            }
        }

        // The time is updated even while paused, so resuming does not integrate the pause.
        lastFrameTimeNanos = now
        if (program == 0) {
            GLES20.glClearColor(254f / 255f, 116f / 255f, 97f / 255f, 1f)
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
            return
        }
        GLES20.glUseProgram(program)
        GLES20.glUniform2f(resolutionHandle, width.toFloat(), height.toFloat())
        // Uploads all 16 floats as eight vec2 values, in the same interleaved x,y order as
        // motion.points.
        GLES20.glUniform2fv(pointsHandle, 8, motion.points, 0)
        GLES20.glEnableVertexAttribArray(positionHandle)
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    }

    companion object {
        private fun compileShader(
            type: Int,
            source: String,
        ): Int {
            val shader = GLES20.glCreateShader(type)
            GLES20.glShaderSource(shader, source)
            GLES20.glCompileShader(shader)
            val status = IntArray(1)
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
            if (status[0] == 0) {
                GLES20.glGetShaderInfoLog(shader)
                GLES20.glDeleteShader(shader)
                return 0
            }
            return shader
        }
    }
}
