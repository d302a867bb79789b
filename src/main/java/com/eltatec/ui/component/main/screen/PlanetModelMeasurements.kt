/*
 * Measures the size of glTF or GLB models fetched over HTTP and caches one result per URL. On a
 * cache miss, only the first caller for a URL starts a background fetch; later calls return null
 * without starting another until that fetch ends. The fetch reads the model's JSON, walks the
 * scene's node tree composing transforms, and widens one world-space box with each mesh
 * primitive's transformed position bounds. Completion runs on the main dispatcher. There the cache
 * is filled or the failure callback runs, the URL is released, and an observable revision counter
 * is bumped so readers can ask again.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.mutableIntStateOf
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.dalbenex.eltatec.data.model.websocket.PlanetModelDimensions
import com.dalbenex.eltatec.ui.component.main.screen.characters.CharacterMath
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object PlanetModelMeasurements {
    /**
     * Holds successful measurements only; failed URLs are never stored, so a later call retries
     * them.
     */
    private val dimensionsCache = ConcurrentHashMap<String, PlanetModelDimensions>()
    /**
     * A false result from add is what stops concurrent callers from launching duplicate fetches
     * for one URL.
     */
    private val pendingUrls = ConcurrentHashMap.newKeySet<String>()
    /**
     * SupervisorJob keeps one failing fetch from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Compose snapshot state, so reading revision during composition subscribes to it and
     * recomposes when a fetch finishes.
     */
    private val revisionState = mutableIntStateOf(0)

    var revision: Int
        get() = revisionState.intValue
        private set(value) {
            revisionState.intValue = value
        }

    private val client by lazy { OkHttpClient() }

    /**
     * Returns at once, either with the cached value or null. Only the onFailed of the call that
     * started the fetch is invoked; callers arriving while it is pending are not told of failure.
     */
    fun dimensions(url: String, onFailed: (String) -> Unit): PlanetModelDimensions? {
        dimensionsCache[url]?.let { return it }
        if (pendingUrls.add(url)) {
            scope.launch {
                val result = runCatching {
                    // A model that parses but yields no usable bounds becomes a failure, so it
                    // also reaches onFailed.
                    computeDimensions(fetchModelJson(url)) ?: throw IOException("No mesh bounds")
                }
                withContext(Dispatchers.Main) {
                    result.onSuccess { dimensionsCache[url] = it }
                    result.onFailure { onFailed(url) }
                    // Removed after the cache write, so a caller sees the URL either cached or
                    // pending and never neither, which would start a second fetch.
                    pendingUrls.remove(url)
                    revision = revision + 1
                }
            }
        }
        return null
    }

    private fun fetchModelJson(url: String): JsonObject {
        client.newCall(
            Request.Builder()
                .url(url)
                .build()
        ).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Model response ${response.code}")
            }
            val body = response.body ?: throw IOException("Empty model")
            // Parsing happens inside use, so the response closes only after the body stream is
            // consumed.
            return parseModelJson(body.byteStream())
        }
    }

    // Accepts either plain glTF JSON or a binary glTF (GLB) container.
    private fun parseModelJson(stream: InputStream): JsonObject {
        val input = DataInputStream(
            if (stream is BufferedInputStream) stream else BufferedInputStream(stream, 8 * 1024)
        )
        // Peeks one byte; reset rewinds so the JSON path reads from the very start.
        input.mark(4)
        val firstByte = input.read()
        input.reset()

        if (firstByte == '{'.code) {
            return parseJsonInput(input)
        }

        // GLB header is little-endian: magic "glTF", version, total length
        if (Integer.reverseBytes(input.readInt()) != 0x46546C67) {
            throw IOException("Not a glb")
        }

        // Skips version and total length, which are not checked.
        input.readInt()
        input.readInt()
        // First chunk must be the JSON chunk (type "JSON")
        val jsonLength = Integer.reverseBytes(input.readInt())
        val chunkType = Integer.reverseBytes(input.readInt())
        // Caps the JSON chunk at 8 MiB before allocating, so a bogus header length cannot force a
        // huge array.
        if (chunkType != 0x4E4F534A || jsonLength !in 1..(8 * 1024 * 1024)) {
            throw IOException("Missing JSON chunk")
        }

        val bytes = ByteArray(jsonLength)
        // Throws EOFException if the stream ends before the declared length.
        input.readFully(bytes)
        return JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
    }

    private fun parseJsonInput(input: InputStream): JsonObject {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(32 * 1024)
        var total = 0

        // Reads one byte past the limit so oversized input can be detected
        while (total < 8 * 1024 * 1024 + 1) {
            // Each read takes at most 32 KiB and never passes the cap; with exactly 8 MiB read,
            // only one more byte is requested.
            val nextRead = input.read(buffer, 0, minOf(buffer.size, 8 * 1024 * 1024 + 1 - total))
            if (nextRead < 0) break
            output.write(buffer, 0, nextRead)
            total += nextRead
        }

        val bytes = output.toByteArray()
        if (bytes.size > 8 * 1024 * 1024) {
            throw IOException("Model JSON too large")
        }

        return JsonParser.parseString(String(bytes, Charsets.UTF_8)).asJsonObject
    }

    private fun computeDimensions(root: JsonObject): PlanetModelDimensions? {
        val nodes = root.objectList("nodes")
        val meshes = root.objectList("meshes")
        val accessors = root.objectList("accessors")
        val min = floatArrayOf(
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY
        )
        val max = floatArrayOf(
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY
        )
        // Uses the scene index when present, else 0. An out-of-range index gives null and falls
        // back to parentless nodes.
        val scene = root.objectList("scenes")
            .getOrNull(if (root.has("scene")) root["scene"].asInt else 0)
        // Without a scene, root nodes are those that are nobody's child
        val roots = scene?.intList("nodes")
            ?: nodes.indices.subtract(
                nodes.flatMap { it.intList("children") }.toSet()
            ).toList()

        roots.forEach { rootIndex ->
            accumulateNodeBounds(nodes, meshes, accessors, rootIndex, CharacterMath.identityMatrix(), min, max, 0)
        }

        // Infinities remain when no primitive had usable POSITION min and max; NaN can come from
        // bad transform values. Either means no measurement.
        if (min.any { it.isInfinite() || it.isNaN() } || max.any { it.isInfinite() || it.isNaN() }) {
            return null
        }

        // Diameter is the wider of the X and Z extents, height the Y extent. For example, X −2..2,
        // Z −1..1 and Y 0..3 give 4 and 3.
        val diameter = maxOf(max[0] - min[0], max[2] - min[2]).toDouble()
        val height = (max[1] - min[1]).toDouble()
        val result = PlanetModelDimensions(diameter, height)
        // A model flat along one axis still counts; it is rejected only when both values are zero.
        return result.takeIf { diameter > 0.0 || height > 0.0 }
    }

    private fun accumulateNodeBounds(
        nodes: List<JsonObject>,
        meshes: List<JsonObject>,
        accessors: List<JsonObject>,
        nodeIndex: Int,
        parentMatrix: FloatArray,
        min: FloatArray,
        max: FloatArray,
        depth: Int
    ) {
        val node = nodes.getOrNull(nodeIndex) ?: return
        // Guards against cyclic or overly deep node graphs
        if (depth > 64) return

        // A full matrix wins over translation, rotation and scale. Missing parts default to
        // identity values, with rotation as the quaternion 0,0,0,1.
        val local = node.floatArray("matrix", 16)
            ?: CharacterMath.composeTransform(
                node.floatArray("translation", 3)
                    ?: floatArrayOf(0f, 0f, 0f),
                node.floatArray("rotation", 4)
                    ?: floatArrayOf(0f, 0f, 0f, 1f),
                node.floatArray("scale", 3)
                    ?: floatArrayOf(1f, 1f, 1f)
            )
        // Parent times local, so the parent's transform is applied after the node's own.
        val world = CharacterMath.multiplyMatrices(parentMatrix, local)

        if (node.has("mesh")) {
            meshes.getOrNull(node["mesh"].asInt)
                ?.objectList("primitives")
                ?.forEach { primitive ->
                    val accessorIndex = primitive.getAsJsonObject("attributes")
                        ?.get("POSITION")
                        ?.asInt
                    // A missing POSITION maps to −1, so getOrNull yields null and the primitive is
                    // skipped.
                    val accessor = accessors.getOrNull(accessorIndex ?: -1)
                    val localMin = accessor?.floatArray("min", 3) ?: return@forEach
                    val localMax = accessor.floatArray("max", 3) ?: return@forEach

                    // Transform all 8 corners of the local bounding box (column-major matrix)
                    for (corner in 0 until 8) {
                        // The bits of corner choose min or max per axis; corner 5 (binary 101)
                        // gives max X, min Y, max Z.
                        val point = floatArrayOf(
                            if (corner and 1 == 0) localMin[0] else localMax[0],
                            if (corner and 2 == 0) localMin[1] else localMax[1],
                            if (corner and 4 == 0) localMin[2] else localMax[2]
                        )
                        for (i in 0..2) {
                            // Element (row i, column j) sits at index i + 4j, so 12..14 hold
                            // translation. The bottom row is ignored and there is no divide by w.
                            val value = world[i] * point[0] +
                                    world[i + 4] * point[1] +
                                    world[i + 8] * point[2] +
                                    world[i + 12]
                            if (value < min[i]) min[i] = value
                            if (value > max[i]) max[i] = value
                        }
                    }
                }
        }

        node.intList("children").forEach { childIndex ->
            accumulateNodeBounds(nodes, meshes, accessors, childIndex, world, min, max, depth + 1)
        }
    }

    private fun JsonObject.objectList(name: String): List<JsonObject> {
        // Non-object entries become empty objects, so list indices still match the indices nodes
        // refer to.
        return get(name)?.takeIf { it.isJsonArray }?.asJsonArray
            ?.map { if (it.isJsonObject) it.asJsonObject else JsonObject() }.orEmpty()
    }

    private fun JsonObject.floatArray(name: String, expectedSize: Int): FloatArray? {
        val array = getAsJsonArray(name) ?: return null
        // A wrong length gives null rather than a partial array.
        if (array.size() != expectedSize) return null
        return FloatArray(expectedSize) { index -> array[index].asFloat }
    }

    private fun JsonObject.intList(name: String): List<Int> {
        // Non-primitive entries are dropped, which shifts later entries down.
        return get(name)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { element ->
            if (element.isJsonPrimitive) element.asInt else null
        }.orEmpty()
    }

}
