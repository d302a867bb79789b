/*
 * Draws animated 3D characters into a Mapbox custom layer with OpenGL ES 3.0 instancing.
 * initialize builds the shader program, two streaming buffers and a fallback texture. render then
 * uploads each URL's asset to the GPU the first time it is drawn, culls and ranks the current
 * draws, packs per-instance data and issues one instanced draw per submesh for each batch. Vertex
 * positions and normals are read from a half-float pose texture indexed by frame and gl_VertexID,
 * so animation runs in the vertex shader. Failures become calls to the asset loader, and a
 * requested URL is skipped by render until contextLost or initialize clears requestedUrls.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import android.opengl.GLES20
import android.opengl.GLES30
import com.mapbox.maps.CustomLayerHost
import com.mapbox.maps.CustomLayerRenderParameters
import com.dalbenex.eltatec.ui.component.theme.SolarPhase
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * assetLoader is called through requestAsset, so it runs at most once per URL between clears of
 * requestedUrls.
 */
class CharacterLayer(private val assetLoader: (String) -> Unit) : CustomLayerHost {

  /**
   * render reads this once into a local, so a whole frame uses one list even if it is replaced
   * meanwhile.
   */
  @Volatile var draws: List<CharacterDraw> = emptyList()
  /**
   * Turned into sun direction, sun colour and ambient uniforms by lightingParams on every render.
   */
  @Volatile var lighting = SolarPhase.DAY

  /**
   * Keyed by draw URL. Entries are created lazily in render, GL-deleted in deinitialize and only
   * forgotten in contextLost.
   */
  private val gpuAssets = LinkedHashMap<String, GpuAsset>()
  /**
   * URLs already handed to assetLoader. render skips any draw whose URL is here, so a failing
   * asset is not retried each frame.
   */
  private val requestedUrls = LinkedHashSet<String>()
  /**
   * Zero means no usable program; render then requests assets and returns without drawing.
   */
  private var program = 0
  private var defaultTexture = 0
  private var vertexBuffer = 0
  private var colorBuffer = 0
  /**
   * Uniform locations cached after linking. encodeDisplay, poseTexture and baseColor are instead
   * looked up on every frame.
   */
  private var projectionLocation = 0
  private var sunLocation = 0
  private var sunColorLocation = 0
  private var ambientLocation = 0
  private var poseWidthLocation = 0
  private var vertexCountLocation = 0

  /**
   * vao records vertex attributes 0 and 1 plus the index buffer. width is the pose texture's row
   * length in texels. textures follows the order of asset.images, so a submesh's image index
   * selects from it.
   */
  data class GpuAsset(
    val vao: Int,
    val vertices: Int,
    val indices: Int,
    val poses: Int,
    val width: Int,
    val textures: ArrayList<Int>,
    val asset: CharacterAsset
  )

  /**
   * Only forgets handles and caches, with no GL deletes. Clearing requestedUrls lets later frames
   * request every asset again.
   */
  override fun contextLost() {
    program = 0
    defaultTexture = 0
    vertexBuffer = 0
    colorBuffer = 0
    gpuAssets.clear()
    requestedUrls.clear()
  }

  /**
   * Zero handles are skipped. requestedUrls is kept, unlike in contextLost.
   */
  override fun deinitialize() {
    for (asset in gpuAssets.values) {
      deleteAsset(asset)
    }
    gpuAssets.clear()
    if (program != 0) {
      GLES20.glDeleteProgram(program)
    }
    if (defaultTexture != 0) {
      GLES20.glDeleteTextures(1, intArrayOf(defaultTexture), 0)
    }
    if (vertexBuffer != 0) {
      GLES20.glDeleteBuffers(1, intArrayOf(vertexBuffer), 0)
    }
    if (colorBuffer != 0) {
      GLES20.glDeleteBuffers(1, intArrayOf(colorBuffer), 0)
    }
    program = 0
    defaultTexture = 0
    vertexBuffer = 0
    colorBuffer = 0
  }

  /**
   * Starts from a reset state. If any step throws, deinitialize frees what was built, leaving
   * program at 0, and each current draw's URL is requested.
   */
  override fun initialize() {
    contextLost()
    try {
      val vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER)
      // Stays 0 until compilation succeeds, so the finally block deletes only a shader that
      // exists.
      var fragment = 0
      try {
        fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER)
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        val linked = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0)
        // A failed link throws with the info log; the outer catch then deletes the half-built
        // program.
        check(linked[0] != 0) { GLES20.glGetProgramInfoLog(program) }
      } finally {
        // Shaders are no longer needed once linked; GL keeps attached ones until the program goes.
        GLES20.glDeleteShader(vertex)
        if (fragment != 0) {
          GLES20.glDeleteShader(fragment)
        }
      }
      projectionLocation = GLES20.glGetUniformLocation(program, "projection")
      sunLocation = GLES20.glGetUniformLocation(program, "sun")
      sunColorLocation = GLES20.glGetUniformLocation(program, "sunColor")
      ambientLocation = GLES20.glGetUniformLocation(program, "ambient")
      poseWidthLocation = GLES20.glGetUniformLocation(program, "poseWidth")
      vertexCountLocation = GLES20.glGetUniformLocation(program, "vertexCount")

      val buffer = IntArray(1)
      GLES20.glGenBuffers(1, buffer, 0)
      vertexBuffer = buffer[0]
      GLES20.glGenBuffers(1, buffer, 0)
      colorBuffer = buffer[0]

      val texture = IntArray(1)
      GLES20.glGenTextures(1, texture, 0)
      defaultTexture = texture[0]
      // Clears unpack state left by the map; a bound pixel unpack buffer would make the client
      // data below be read as an offset.
      resetGlState()
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, defaultTexture)
      // A 1x1 RGBA texture bound for submeshes that have no usable image.
      GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
        ByteBuffer.allocateDirect(4).put(byteArrayOf(-1, -1, -1, -1)).also { it.position(0) })
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    } catch (error: Exception) {
      deinitialize()
      for (draw in draws) {
        requestAsset(draw.state.url)
      }
    }
  }

  /**
   * Each stage can throw. The catch then requests every URL in the frame, and those draws stay
   * skipped until requestedUrls is cleared.
   */
  override fun render(parameters: CustomLayerRenderParameters) {
    data class Candidate(val draw: CharacterDraw, val gpu: GpuAsset, val east: Float, val south: Float, val depth: Float)
    data class Prepared(val candidate: Candidate, val instance: FloatArray, val colors: FloatArray, val translucent: Boolean)

    val frame = draws
    // Until initialize succeeds, requestAsset's dedup means each URL reaches the loader once.
    if (program == 0) {
      for (draw in frame) {
        requestAsset(draw.state.url)
      }
      return
    }
    try {
      val mercator = toMercatorUv(parameters.latitude, parameters.longitude)
      // Meters spanned by the whole Mercator world width at this latitude.
      val meters = cos(Math.toRadians(parameters.latitude)) * 4.007501668557849E7
      // The map can leave any GL state behind, so every state this layer depends on is set
      // explicitly here.
      GLES20.glViewport(0, 0, parameters.width.toInt(), parameters.height.toInt())
      GLES20.glDepthRangef(parameters.depthRange.min, parameters.depthRange.max)
      GLES20.glEnable(GLES20.GL_DEPTH_TEST)
      GLES20.glDepthFunc(GLES20.GL_LEQUAL)
      GLES20.glDepthMask(true)
      GLES20.glDisable(GLES20.GL_CULL_FACE)
      GLES20.glDisable(GLES20.GL_SCISSOR_TEST)
      GLES20.glDisable(GLES20.GL_STENCIL_TEST)
      GLES20.glColorMask(true, true, true, true)
      GLES20.glEnable(GLES20.GL_BLEND)
      GLES20.glBlendEquation(GLES20.GL_FUNC_ADD)
      GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)
      GLES20.glDisable(GLES30.GL_RASTERIZER_DISCARD)
      GLES20.glDisable(GLES20.GL_POLYGON_OFFSET_FILL)
      GLES20.glDisable(GLES20.GL_SAMPLE_ALPHA_TO_COVERAGE)
      GLES20.glDisable(GLES20.GL_SAMPLE_COVERAGE)
      // Also unbinds samplers on units 0 and 1 so sampler objects cannot override the textures'
      // own filter settings.
      resetGlState()
      GLES20.glUseProgram(program)
      // The shader encodes to sRGB itself unless the target already does.
      val framebuffer = IntArray(1)
      GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0)
      val encoding = IntArray(1)
      // The default framebuffer (binding 0) is queried through GL_BACK; any other framebuffer
      // through its first colour attachment.
      GLES20.glGetFramebufferAttachmentParameteriv(
        GLES20.GL_FRAMEBUFFER,
        if (framebuffer[0] == 0) GLES20.GL_BACK else GLES20.GL_COLOR_ATTACHMENT0,
        GLES30.GL_FRAMEBUFFER_ATTACHMENT_COLOR_ENCODING,
        encoding,
        0
      )
      // Image textures are stored as SRGB8_ALPHA8, so sampling yields linear values that still
      // need encoding for a linear target.
      GLES20.glUniform1i(
        GLES20.glGetUniformLocation(program, "encodeDisplay"),
        if (encoding[0] == GLES30.GL_SRGB) 0 else 1
      )
      // World size in pixels: 512 at zoom 0, 524288 at zoom 10.
      val worldSize = Math.pow(2.0, parameters.zoom) * 512.0
      // Converts local meters into world pixels at the camera latitude.
      val scale = worldSize / meters
      // Column-major: x and y (east and south meters) are scaled to pixels, z keeps meters, and
      // the last column moves the origin to the camera centre.
      var model = doubleArrayOf(
        scale, 0.0, 0.0, 0.0,
        0.0, scale, 0.0, 0.0,
        0.0, 0.0, 1.0, 0.0,
        mercator[0] * worldSize, mercator[1] * worldSize, 0.0, 1.0
      )
      // A matrix returned by the map projection replaces the Mercator one; null keeps it.
      parameters.projection.convertMercatorModelMatrix(model.toList(), false)?.let { model = it.toDoubleArray() }
      val projectionMatrix = parameters.projectionMatrixArray
      // Column-major product of the camera projection and the model matrix.
      val projection = FloatArray(16) { index ->
        val row = index % 4
        val column = index / 4
        var sum = 0.0
        for (k in 0..3) {
          sum += projectionMatrix[k * 4 + row] * model[column * 4 + k]
        }
        sum.toFloat()
      }
      GLES20.glUniformMatrix4fv(projectionLocation, 1, false, projection, 0)
      // Nine floats: sun direction at 0-2, sun colour at 3-5, ambient at 6-8.
      val lighting = lightingParams(this.lighting)
      GLES30.glUniform3fv(sunLocation, 1, lighting, 0)
      GLES30.glUniform3fv(sunColorLocation, 1, lighting, 3)
      GLES30.glUniform3fv(ambientLocation, 1, lighting, 6)
      // Matches the units bound below: poses on unit 0, base colour images on unit 1.
      GLES30.glUniform1i(GLES20.glGetUniformLocation(program, "poseTexture"), 0)
      GLES30.glUniform1i(GLES20.glGetUniformLocation(program, "baseColor"), 1)
      // Each returned plane is used below as four coefficients over east, south, up and a
      // constant.
      val planes = CharacterVisibility.normalizedAxes(projection)

      val visible = ArrayList<Candidate>()
      for (draw in frame) {
        val url = draw.state.url
        // Skips characters too small to see and URLs already sent to the loader, which covers
        // assets that failed before.
        if (draw.pose.scale <= 0.001 || draw.pose.height <= 0.0 || url in requestedUrls) {
          continue
        }
        // A failed upload requests the URL, and the requestedUrls check above then skips it on
        // later frames.
        val gpu = gpuAssets[url] ?: try {
          uploadAsset(draw.asset).also { gpuAssets[url] = it }
        } catch (error: Exception) {
          requestAsset(url)
          continue
        }
        val uv = toMercatorUv(draw.pose.placement.latitude, draw.pose.placement.longitude)
        // Offsets from the camera in meters; z grows southward because Mercator v increases toward
        // the south.
        val x = ((uv[0] - mercator[0]) * meters).toFloat()
        val z = ((uv[1] - mercator[1]) * meters).toFloat()
        val height = (draw.pose.height * draw.pose.scale).toFloat()
        val hop = draw.pose.hop.toFloat()
        // Bounding radius from the larger of scaled height and scaled width. With height 2, scale
        // 1 and width times widthRatio 1: radius 2, center 1 + hop, reach 1.5 + hop.
        val radius = max(height, (draw.pose.width * draw.asset.widthRatio * draw.pose.scale).toFloat())
        val center = radius / 2 + hop
        val reach = radius * 0.75f + hop
        // Skip characters 3 km away or more, or lying outside a frustum plane.
        if (x.toDouble() * x + z.toDouble() * z >= 9.0E6 ||
          planes.any { !(it[0] * x + it[1] * z + it[2] * center + it[3] > -reach) }
        ) {
          continue
        }
        // Depth is clip-space w (row 3 of the column-major matrix) at mid-height, used for the cap
        // and for translucent ordering.
        visible.add(Candidate(draw, gpu, x, z, projection[3] * x + projection[7] * z + projection[11] * (height / 2 + hop) + projection[15]))
      }
      // Past the instance cap only the nearest characters are drawn.
      val selected = if (visible.size > MAX_INSTANCES) visible.sortedBy { it.depth }.take(MAX_INSTANCES) else visible
      val prepared = selected.map { candidate ->
        val draw = candidate.draw
        val pose = draw.pose
        val asset = candidate.gpu.asset
        // With no outgoing animation, outgoing reuses incoming and blend is forced to 0.
        val incoming = asset.resolveAnimation(pose.incoming, draw.time)
        val outgoing = pose.outgoing?.let { asset.resolveAnimation(it, draw.time) } ?: incoming
        val blend = if (pose.outgoing == null) 0f else pose.blend.toFloat()
        var colors = asset.sampleMaterialColors(incoming)
        // blend weights the incoming colours; at 1 the outgoing sample is skipped. Blend 0.25,
        // incoming 0.8, outgoing 0.4 gives 0.5.
        if (blend < 1f) {
          val outgoingColors = asset.sampleMaterialColors(outgoing)
          colors = FloatArray(colors.size) { index ->
            (colors[index] - outgoingColors[index]) * blend + outgoingColors[index]
          }
        }
        val outgoingClip = asset.clips[outgoing.clip]
        val incomingClip = asset.clips[incoming.clip]
        // forward = (sin, -cos) in (east, south): heading 0 faces north, 90 faces east.
        val radians = Math.toRadians(pose.placement.heading.toDouble())
        // Five vec4s for shader locations 2-6: placement, outgoing clip plus blend, incoming clip,
        // tint rgb plus height, and scale, hop, tint alpha, width.
        val instance = floatArrayOf(
          candidate.east, candidate.south, sin(radians).toFloat(), -cos(radians).toFloat(),
          outgoingClip.start.toFloat(), outgoingClip.frames.toFloat(), outgoing.phase.toFloat(), blend,
          incomingClip.start.toFloat(), incomingClip.frames.toFloat(), incoming.phase.toFloat(), 0f,
          pose.tint[0].toFloat(), pose.tint[1].toFloat(), pose.tint[2].toFloat(),
          pose.height.toFloat(), pose.scale.toFloat(), pose.hop.toFloat(), pose.tint[3].toFloat(), pose.width.toFloat()
        )
        // Colours hold four floats per material, so every index with remainder 3 is an alpha.
        Prepared(candidate, instance, colors, pose.tint[3].toFloat() < 0.999f || colors.indices.any { it % 4 == 3 && colors[it] < 0.999f })
      }

      // Opaque instances are batched per asset; translucent ones are drawn one at a time, far to near.
      val opaque = prepared.filter { !it.translucent }.groupBy { it.candidate.draw.state.url }.values.toList()
      val translucent = prepared.filter { it.translucent }.sortedByDescending { it.candidate.depth }.map { listOf(it) }
      val groups = opaque + translucent
      for (group in groups) {
        val candidate = group[0].candidate
        val gpu = candidate.gpu
        // Instances are packed back to back, 20 floats each.
        val data = FloatArray(group.size * INSTANCE_FLOATS)
        for ((index, item) in group.withIndex()) {
          item.instance.copyInto(data, index * INSTANCE_FLOATS)
        }
        // The asset's VAO is bound first so the instance attributes set below are recorded in it
        // alongside vertex attributes 0 and 1.
        GLES30.glBindVertexArray(gpu.vao)
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)
        // Reallocated for every group; stream usage suits data written once per draw.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, data.size * 4, data.toFloatBuffer(), GLES20.GL_STREAM_DRAW)
        var location = 2
        while (location <= 6) {
          GLES30.glEnableVertexAttribArray(location)
          // Stride 80 bytes; locations 2-6 read byte offsets 0, 16, 32, 48 and 64. Divisor 1
          // advances them once per instance.
          GLES30.glVertexAttribPointer(location, 4, GLES30.GL_FLOAT, false, INSTANCE_FLOATS * 4, (location - 2) * 16)
          GLES30.glVertexAttribDivisor(location, 1)
          location += 1
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, gpu.poses)
        // fetchPose needs both values to turn a frame and vertex into a texel address.
        GLES30.glUniform1i(poseWidthLocation, gpu.width)
        GLES30.glUniform1i(vertexCountLocation, gpu.asset.vertexCount)
        // Unit 1 stays active, so the submesh loop binds base colour images there.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        for (submesh in gpu.asset.submeshes) {
          // One RGBA per instance for this submesh's material: index / 4 selects the instance,
          // index % 4 the channel. A group of 3 gives 12 floats.
          val materials = FloatArray(group.size * 4) { index ->
            group[index / 4].colors[submesh.material * 4 + index % 4]
          }
          GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, colorBuffer)
          GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, materials.size * 4, materials.toFloatBuffer(), GLES20.GL_STREAM_DRAW)
          GLES30.glEnableVertexAttribArray(7)
          GLES30.glVertexAttribPointer(7, 4, GLES30.GL_FLOAT, false, 16, 0)
          GLES30.glVertexAttribDivisor(7, 1)
          // A null or out-of-range image index falls back to defaultTexture.
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, submesh.image?.let { gpu.textures.getOrNull(it.toInt()) } ?: defaultTexture)
          // start is counted in indices; times 4 gives the byte offset into the 32-bit index
          // buffer.
          GLES30.glDrawElementsInstanced(GLES20.GL_TRIANGLES, submesh.count, GLES30.GL_UNSIGNED_INT, submesh.start * 4, group.size)
        }
      }
      // Unbinds the VAO so later map drawing cannot change the asset's recorded state.
      GLES30.glBindVertexArray(0)
    } catch (error: Exception) {
      for (draw in frame) {
        requestAsset(draw.state.url)
      }
    }
  }

  private fun requestAsset(url: String) {
    // add returns false for a URL already present, so duplicates never reach the loader.
    if (requestedUrls.add(url)) {
      assetLoader(url)
    }
  }

  private companion object {
    /**
     * Each frame stores two texels per vertex, position then normal, at pixel (frame * vertexCount
     * + vertex) * 2 + part, wrapped in rows of poseWidth. For samplePose, clip holds start frame,
     * frame count and phase. Phase 0.95 with 8 frames gives 7.6, mixing frames 7 and 0 (wrapped)
     * with weight 0.6. Positions are scaled by width on the ground axes, height upward and overall
     * scale, then raised by hop. Normals are only rotated.
     */
    val VERTEX_SHADER = """#version 300 es
precision highp float;
precision highp int;
layout(location=0) in vec4 color;
layout(location=1) in vec2 uv;
layout(location=2) in vec4 placement;
layout(location=3) in vec4 outgoing;
layout(location=4) in vec4 incoming;
layout(location=5) in vec4 tint;
layout(location=6) in vec4 effect;
layout(location=7) in vec4 material;
uniform mat4 projection;
uniform highp sampler2D poseTexture;
uniform int poseWidth;
uniform int vertexCount;
uniform vec3 sun;
uniform vec3 sunColor;
uniform vec3 ambient;
out vec3 litColor;
out vec2 texcoord;
flat out float alpha;
vec3 fetchPose(int frame,int part){int pixel=(frame*vertexCount+gl_VertexID)*2+part;return texelFetch(poseTexture,ivec2(pixel%poseWidth,pixel/poseWidth),0).xyz;}
vec3 samplePose(vec3 clip,int part){float frame=fract(clip.z)*clip.y;int first=min(int(frame),int(clip.y)-1);int next=(first+1)%int(clip.y);return mix(fetchPose(int(clip.x)+first,part),fetchPose(int(clip.x)+next,part),fract(frame));}
void main(){
 vec3 p=samplePose(outgoing.xyz,0);vec3 n=samplePose(outgoing.xyz,1);
 if(outgoing.w>0.0){p=mix(p,samplePose(incoming.xyz,0),outgoing.w);n=mix(n,samplePose(incoming.xyz,1),outgoing.w);}
 vec2 forward=placement.zw;vec2 left=vec2(forward.y,-forward.x);vec3 body=p*vec3(effect.w,tint.w,effect.w)*effect.x;
 vec3 local=vec3(placement.xy+left*body.x+forward*body.z,body.y+effect.y);
 vec3 normal=normalize(vec3(left*n.x+forward*n.z,n.y));
 litColor=color.rgb*material.rgb*tint.rgb*(ambient+sunColor*max(dot(normal,sun),0.0));texcoord=uv;alpha=clamp(effect.z*material.a,0.0,1.0);
 gl_Position=projection*vec4(local,1.0);
}
"""

    /**
     * Fragments with alpha under 1/255 are dropped. The piecewise sRGB curve is applied only when
     * encodeDisplay is set.
     */
    val FRAGMENT_SHADER = """#version 300 es
precision highp float;
in vec3 litColor;
in vec2 texcoord;
flat in float alpha;
uniform sampler2D baseColor;
uniform bool encodeDisplay;
out vec4 fragmentColor;
void main(){if(alpha<1.0/255.0)discard;vec3 c=clamp(litColor*texture(baseColor,texcoord).rgb,0.0,1.0);vec3 encoded=mix(1.055*pow(c,vec3(1.0/2.4))-0.055,12.92*c,lessThanEqual(c,vec3(0.0031308)));fragmentColor=vec4(encodeDisplay?encoded:c,alpha);}
"""

    /**
     * Latitude is clamped to the Web Mercator limit so tan stays finite. (0, 0) maps to (0.5,
     * 0.5), and longitude 90 gives u = 0.75.
     */
    fun toMercatorUv(latitude: Double, longitude: Double): DoubleArray {
      val radians = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
      return doubleArrayOf(
        (longitude + 180.0) / 360.0,
        (1.0 - ln(tan(PI / 4.0 + radians / 2.0)) / PI) / 2.0
      )
    }

    /**
     * The first two values are degrees of azimuth and elevation, turned into a unit vector in
     * (east, south, up) measured clockwise from north: azimuth 180 at elevation 0 gives (0, 1, 0).
     * The other six values are appended unchanged.
     */
    fun lightingParams(phase: SolarPhase): FloatArray {
      val values = when (phase) {
        SolarPhase.DAY -> floatArrayOf(160f, 55f, 0.62f, 0.60f, 0.56f, 0.50f, 0.52f, 0.56f)
        SolarPhase.GOLDEN_HOUR -> floatArrayOf(95f, 14f, 0.75f, 0.55f, 0.40f, 0.42f, 0.40f, 0.46f)
        SolarPhase.BLUE_HOUR -> floatArrayOf(265f, 10f, 0.70f, 0.45f, 0.38f, 0.34f, 0.33f, 0.44f)
        SolarPhase.NIGHT -> floatArrayOf(200f, 40f, 0.22f, 0.26f, 0.36f, 0.16f, 0.18f, 0.26f)
      }
      val azimuth = Math.toRadians(values[0].toDouble())
      val elevation = Math.toRadians(values[1].toDouble())
      return floatArrayOf(
        (sin(azimuth) * cos(elevation)).toFloat(),
        (-cos(azimuth) * cos(elevation)).toFloat(),
        sin(elevation).toFloat()
      ) + values.copyOfRange(2, values.size)
    }

    fun FloatArray.toFloatBuffer(): FloatBuffer =
      ByteBuffer.allocateDirect(size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().put(this).also { it.position(0) }

    /**
     * On failure the shader is deleted before rethrowing, so callers own only the handles that are
     * returned.
     */
    fun compileShader(type: Int, source: String): Int {
      val shader = GLES20.glCreateShader(type)
      try {
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val compiled = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0)
        check(compiled[0] != 0) { GLES20.glGetShaderInfoLog(shader) }
        return shader
      } catch (error: Exception) {
        GLES20.glDeleteShader(shader)
        throw error
      }
    }

    /**
     * Leaves texture unit 0 active.
     */
    fun resetGlState() {
      GLES20.glBindBuffer(GLES30.GL_PIXEL_UNPACK_BUFFER, 0)
      GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 4)
      GLES20.glPixelStorei(GLES30.GL_UNPACK_ROW_LENGTH, 0)
      GLES20.glPixelStorei(GLES30.GL_UNPACK_SKIP_PIXELS, 0)
      GLES20.glPixelStorei(GLES30.GL_UNPACK_SKIP_ROWS, 0)
      GLES30.glBindSampler(0, 0)
      GLES30.glBindSampler(1, 0)
      GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    }

    /**
     * Pose data holds four half floats per texel, and rows are at most 4096 texels or the device
     * limit.
     */
    fun uploadAsset(asset: CharacterAsset): GpuAsset {
      val limits = IntArray(1)
      GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, limits, 0)
      val width = min(4_096, limits[0])
      require(width > 0)
      // Ceiling division: 40000 shorts make 10000 texels, which need 3 rows of 4096.
      val height = (asset.poses.size / 4 + width - 1) / width
      require(height <= limits[0]) { "Pose texture exceeds device limits" }
      var vao = 0
      var vertex = 0
      var indices = 0
      var poses = 0
      val textures = ArrayList<Int>()
      try {
        val buffer = IntArray(1)
        GLES30.glGenVertexArrays(1, buffer, 0)
        vao = buffer[0]
        GLES30.glBindVertexArray(vao)
        GLES20.glGenBuffers(1, buffer, 0)
        vertex = buffer[0]
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertex)
        // Six floats per vertex, interleaved as colour RGBA then UV, matching stride 24 and UV
        // offset 16.
        val vertices = FloatArray(asset.vertexCount * 6) { index ->
          val item = index / 6
          val part = index % 6
          if (part < 4) asset.colors[item * 4 + part] else asset.uvs[item * 2 + part - 4]
        }
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertices.size * 4, vertices.toFloatBuffer(), GLES30.GL_STATIC_DRAW)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(0, 4, GLES30.GL_FLOAT, false, 24, 0)
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(1, 2, GLES30.GL_FLOAT, false, 24, 16)
        GLES20.glGenBuffers(1, buffer, 0)
        indices = buffer[0]
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices)
        GLES20.glBufferData(
          GLES20.GL_ELEMENT_ARRAY_BUFFER,
          asset.indices.size * 4,
          ByteBuffer.allocateDirect(asset.indices.size * 4).order(ByteOrder.nativeOrder()).asIntBuffer().put(asset.indices)
            .also { it.position(0) },
          GLES30.GL_STATIC_DRAW
        )
        GLES20.glGenTextures(1, buffer, 0)
        poses = buffer[0]
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, poses)
        GLES20.glTexImage2D(
          GLES20.GL_TEXTURE_2D, 0, GLES30.GL_RGBA16F, width, height, 0, GLES20.GL_RGBA, GLES30.GL_HALF_FLOAT,
          ByteBuffer.allocateDirect(width * height * 8).order(ByteOrder.nativeOrder()).asShortBuffer().put(asset.poses).also { it.position(0) }
        )
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_NEAREST)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        for (image in asset.images) {
          GLES20.glGenTextures(1, buffer, 0)
          val texture = buffer[0]
          textures.add(texture)
          GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
          GLES20.glTexImage2D(
            GLES20.GL_TEXTURE_2D, 0, GLES30.GL_SRGB8_ALPHA8, image.width, image.height, 0,
            GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.allocateDirect(image.rgba.size).put(image.rgba).also { it.position(0) }
          )
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR)
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT)
          GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT)
          GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D)
        }
        check(GLES20.glGetError() == GLES20.GL_NO_ERROR) { "Character GPU upload failed" }
        return GpuAsset(vao, vertex, indices, poses, width, textures, asset)
      } catch (error: Exception) {
        // Deletes whatever was created; GL ignores zero handles.
        deleteAsset(GpuAsset(vao, vertex, indices, poses, width, textures, asset))
        throw error
      }
    }

    fun deleteAsset(asset: GpuAsset) {
      GLES30.glDeleteVertexArrays(1, intArrayOf(asset.vao), 0)
      // Deletes the vertex and index buffers in one call.
      GLES20.glDeleteBuffers(2, intArrayOf(asset.vertices, asset.indices), 0)
      (listOf(asset.poses) + asset.textures).toIntArray().let { GLES20.glDeleteTextures(it.size, it, 0) }
    }

    /**
     * Five vec4 instance attributes, 80 bytes per instance.
     */
    const val INSTANCE_FLOATS = 20
    /**
     * Beyond this count, only the nearest characters by depth are kept.
     */
    const val MAX_INSTANCES = 512
  }
}
