/*
 * Parses a binary glTF 2.0 container into flat per-vertex lists, triangle indices, material
 * colors, decoded images and keyframe clips for one skin, and later deforms the vertices for a
 * chosen clip and time. The constructor does all parsing eagerly. It splits the GLB chunks, builds
 * the node tree and reads every triangle primitive of the meshes bound to the first skinned node's
 * skin. All buffer reads go through readAccessor, and it calls checkpoint before each one.
 * Consecutive primitives that share an image and material are merged into submesh ranges.
 * samplePose reads only this parsed state, overlaying sampled channel values on the rest
 * transforms and blending joint matrices per vertex.
 */
package com.dalbenex.eltatec.ui.component.main.screen.characters

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.sin

/**
 * bytes is read only during construction. decodeImage turns embedded image bytes into a
 * CharacterImage, and a null result leaves that texture unused, so the affected primitives get no
 * image.
 */
class CharacterGlb(
    bytes: ByteArray,
    val checkpoint: () -> Unit,
    val decodeImage: (ByteArray) -> CharacterImage?,
) {
    /**
     * Node transform channels and material color channels are kept apart; samplePose applies only
     * channels, while materials holds the base color tracks.
     */
    data class Animation(
        val name: String,
        val channels: List<Channel>,
        val materials: List<Channel>,
    ) {
        /**
         * The longest last keyframe time over all tracks, with a floor of 1/30 s. Tracks ending at
         * 0.5 and 2.0 give 2.0, and the channel-less Rest clip gives 1/30. times is never empty,
         * because the constructor requires at least one key.
         */
        val duration: Float
            get() = (channels + materials).maxOfOrNull { it.times.last() }
                ?.coerceAtLeast(1f / 30f) ?: (1f / 30f)
    }

    /**
     * times is non-negative and non-decreasing, which the constructor checks. values holds one
     * entry per key, or three per key for CUBICSPLINE.
     */
    data class Channel(
        val node: Int,
        val path: String,
        val interpolation: String,
        val times: FloatArray,
        val values: Array<FloatArray>,
    ) {
        /**
         * Times outside the key range clamp to the first or last value. Inside the range, the
         * bracketing pair of keys is found, and STEP returns the earlier key. Otherwise rotations
         * are slerped and other paths blended per component. CUBICSPLINE keys are blended the same
         * way, using only their middle values.
         */
        fun sample(time: Float): FloatArray {
            if (time <= times.first()) {
                return value(0)
            }
            if (time >= times.last()) {
                return value(times.lastIndex)
            }
            // binarySearch returns the hit index, or -(insertion point) - 1 on a miss. For times
            // [0, 1, 2] and time 1.5 the result is -3, so next = 2 and previous = 1. An exact hit
            // on 1 also gives next = 2, previous = 1 and mix = 0.
            val found = times.binarySearch(time)
            val next = if (found >= 0) (found + 1).coerceAtMost(times.lastIndex) else -found - 1
            val previous = next - 1
            if (interpolation == "STEP") {
                return value(previous)
            }
            // This is the fraction of the way from the previous key to the next one; 1.5 between
            // keys 1 and 2 gives 0.5. The epsilon floor stops a division by zero when duplicate
            // key times sit next to each other.
            val mix = ((time - times[previous]) / (times[next] - times[previous]).coerceAtLeast(FLOAT_EPSILON))
            val left = value(previous)
            val right = value(next)
            if (path == "rotation") {
                // Spherical interpolation between the normalized quaternions
                val from = CharacterMath.normalizeQuaternion(left)
                val to = CharacterMath.normalizeQuaternion(right)
                var dot = from.indices.sumOf { (from[it] * to[it]).toDouble() }.toFloat()
                // q and -q encode the same rotation, so one end is flipped when the dot product is
                // negative. This makes the blend take the shorter arc.
                val end = if (dot < 0f) FloatArray(4) { -to[it] }.also { dot = -dot } else to
                if (dot > 0.9995f) {
                    return CharacterMath.normalizeQuaternion(
                        FloatArray(4) { i -> from[i] + (end[i] - from[i]) * mix },
                    )
                }
                // Rounding can push the dot product slightly above 1, which would make acos return
                // NaN.
                val angle = acos(dot.coerceIn(-1f, 1f))
                val sin = sin(angle)
                return FloatArray(4) { i ->
                    (from[i] * sin((1f - mix) * angle) + end[i] * sin(mix * angle)) / sin
                }
            }
            // Translation, scale and material color tracks blend each component linearly.
            return FloatArray(left.size) { i -> left[i] + (right[i] - left[i]) * mix }
        }

        // Cubic spline samplers store in-tangent, value and out-tangent per keyframe
        private fun value(index: Int): FloatArray =
            values[if (interpolation == "CUBICSPLINE") index * 3 + 1 else index]
    }

    /**
     * parent is -1 for roots. A non-null 16-element matrix replaces t, r and s in samplePose, so
     * animating such a node has no effect.
     */
    data class Node(
        val parent: Int,
        val matrix: FloatArray?,
        val t: FloatArray,
        val r: FloatArray,
        val s: FloatArray,
    )

    /**
     * positions, normals, jointWeights and jointIndices run in parallel, with one entry per vertex
     * across all primitives, appended in primitive order.
     */
    val positions = ArrayList<FloatArray>()
    val normals = ArrayList<FloatArray>()
    val jointWeights = ArrayList<FloatArray>()
    val jointIndices = ArrayList<FloatArray>()
    /**
     * Flattened lists with four floats per vertex for colors and two for texCoords, in the same
     * vertex order as positions.
     */
    val colors = ArrayList<Float>()
    val texCoords = ArrayList<Float>()
    /**
     * Triangle indices into the combined vertex lists, already shifted by each primitive's vertex
     * offset.
     */
    val indices = ArrayList<Int>()
    val images = ArrayList<CharacterImage>()

    private val json: JsonObject
    private val binary: ByteBuffer
    private val nodes: List<Node>
    private val joints: IntArray
    private val inverseBindMatrices: Array<FloatArray>
    /**
     * Maps a glTF image source to its slot in images, or to null when it could not be loaded. Each
     * source is decoded at most once, including failures.
     */
    private val imageIndexCache = LinkedHashMap<Int, Int?>()
    /**
     * Each submesh is a start and count range into indices, tagged with an image slot and a
     * materialColors slot.
     */
    val submeshes = ArrayList<CharacterSubmesh>()
    /**
     * Keyed by glTF material index, with null for primitives that have none. Pointer animation
     * channels use this map to turn a glTF material number into a materialColors slot.
     */
    private val materialIndexMap = LinkedHashMap<Int?, Int>()
    val materialColors = ArrayList<FloatArray>()
    val animations: List<Animation>

    init {
        // 20 bytes is the 12-byte GLB header plus one 8-byte chunk header, and the upper bound
        // caps the file at 25 MiB.
        require(bytes.size in 20..MAX_FILE_BYTES) { "Invalid model size" }
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // "glTF" magic, container version 2, total length
        require(header.getInt(0) == 0x46546c67 && header.getInt(4) == 2 && header.getInt(8) == bytes.size) {
            "Not GLB 2.0"
        }
        var offset = 12
        var jsonBytes: ByteArray? = null
        var binaryChunk = ByteArray(0)
        // Walks the chunk headers in order and skips unknown chunk types. A later JSON or BIN
        // chunk replaces an earlier one.
        while (offset + 8 <= bytes.size) {
            val length = header.getInt(offset)
            val type = header.getInt(offset + 4)
            // The end offset is computed as a Long so a huge declared length cannot overflow into
            // a passing check.
            require(length >= 0 && offset + 8L + length <= bytes.size) { "Truncated GLB" }
            // "JSON" chunk
            if (type == 0x4e4f534a) {
                jsonBytes = bytes.copyOfRange(offset + 8, offset + 8 + length)
            }
            // "BIN" chunk
            if (type == 0x004e4942) {
                binaryChunk = bytes.copyOfRange(offset + 8, offset + 8 + length)
            }
            offset += 8 + length
        }
        checkNotNull(jsonBytes) { "Missing JSON" }
        // The JSON chunk may be padded with spaces or NULs, which would otherwise break parsing.
        json = JsonParser.parseString(String(jsonBytes, Charsets.UTF_8).trim('\u0000', ' '))
            .asJsonObject
        binary = ByteBuffer.wrap(binaryChunk).order(ByteOrder.LITTLE_ENDIAN)
        // A file that requires any extension other than KHR_animation_pointer is rejected
        // outright.
        getArrayOrEmpty(json, "extensionsRequired").forEach {
            require(it.asString == "KHR_animation_pointer") { "Unsupported required extension" }
        }
        val nodeValues = getArrayOrEmpty(json, "nodes")
        // Parents come from each node's children list. A node listed as a child a second time is
        // rejected, so every node has at most one parent.
        val parents = IntArray(nodeValues.size()) { -1 }
        nodeValues.forEachIndexed { parent, value ->
            getArrayOrEmpty(value.asJsonObject, "children").forEach { childValue ->
                val child = childValue.asInt
                require(child in parents.indices && parents[child] == -1) { "Invalid node parent" }
                parents[child] = parent
            }
        }
        nodes = nodeValues.mapIndexed { index, value ->
            val node = value.asJsonObject
            val matrixValues = getArrayOrEmpty(node, "matrix")
            Node(
                parent = parents[index],
                matrix = matrixValues.takeIf { it.size() == 16 }
                    ?.let { values -> FloatArray(16) { values[it].asFloat } },
                t = getFloatArrayOrDefault(node, "translation", floatArrayOf(0f, 0f, 0f)),
                r = getFloatArrayOrDefault(node, "rotation", floatArrayOf(0f, 0f, 0f, 1f)),
                s = getFloatArrayOrDefault(node, "scale", floatArrayOf(1f, 1f, 1f)),
            )
        }
        // Each node's chain is followed up to its root. More steps than there are nodes means a
        // cycle: with node 0 a child of 1 and 1 a child of 0, depth reaches 3 and exceeds 2. The
        // 512 cap also bounds recursion in samplePose.
        require(nodes.indices.all { node ->
            var parent = node
            var depth = 0
            while (parent >= 0) {
                depth += 1
                if (depth > nodes.size || depth > MAX_HIERARCHY_DEPTH) return@all false
                parent = nodes[parent].parent
            }
            true
        }) { "Cyclic or excessive hierarchy" }

        // The first node in array order that has both a skin and a mesh picks the skin; any other
        // skins are ignored.
        val skinNode = nodeValues.firstOrNull {
            val node = it.asJsonObject
            node.has("skin") && node.has("mesh")
        }?.asJsonObject ?: error("No skinned mesh")
        val skinIndex = getIntOrDefault(skinNode, "skin", 0)
        val skin = getObjectAt(getArrayOrEmpty(json, "skins"), skinIndex)
        joints = getArrayOrEmpty(skin, "joints").map { it.asInt }.toIntArray()
        require(joints.isNotEmpty() && joints.all { it in nodes.indices })
        // Without an inverseBindMatrices accessor, every joint gets the identity matrix.
        inverseBindMatrices = if (skin.has("inverseBindMatrices")) {
            readAccessor(getIntOrDefault(skin, "inverseBindMatrices", 0), 16, true)
        } else {
            Array(joints.size) { CharacterMath.identityMatrix() }
        }
        require(inverseBindMatrices.size == joints.size)
        // Every node using the chosen skin contributes its mesh. distinct reads a mesh only once
        // when several nodes share it.
        val skinnedNodes = nodeValues.filter { getIntOrDefault(it.asJsonObject, "skin", -1) == skinIndex }
        val meshIndices = skinnedNodes.mapNotNull { it.asJsonObject.get("mesh")?.asInt }.distinct()
        meshIndices.forEach { meshIndex ->
            val meshes = getArrayOrEmpty(json, "meshes")
            getArrayOrEmpty(getObjectAt(meshes, meshIndex), "primitives")
                .forEach { primitiveValue ->
                    val primitive = primitiveValue.asJsonObject
                    // Only triangle lists are supported
                    if (getIntOrDefault(primitive, "mode", 4) != 4) return@forEach
                    val attrs = getObjectOrNull(primitive, "attributes") ?: return@forEach
                    // Primitives without skinning attributes are skipped, so static meshes never
                    // reach the vertex lists.
                    if (!attrs.has("POSITION") || !attrs.has("JOINTS_0") || !attrs.has("WEIGHTS_0")) {
                        return@forEach
                    }
                    val den = readAccessor(getIntOrDefault(attrs, "POSITION", 0), 3, true)
                    // Captured before this primitive's positions are appended, so local indices
                    // can be shifted into the combined list.
                    val vertexOffset = positions.size
                    // Non-indexed primitives draw their vertices in order, as 0 to n - 1.
                    val primitiveIndices = if (primitive.has("indices")) {
                        readAccessor(getIntOrDefault(primitive, "indices", 0), 1, false)
                            .map { it[0].toInt() }
                    } else {
                        (den.indices).toList()
                    }
                    // Only whole triangles are accepted, and every index must refer to this
                    // primitive's own vertices.
                    require(primitiveIndices.size % 3 == 0)
                    require(primitiveIndices.all { it in den.indices })
                    val material = primitive.get("material")
                    val materialDef = material
                        ?.let { getObjectAt(getArrayOrEmpty(json, "materials"), it.asInt) }
                    val pbr = materialDef?.let { getObjectOrNull(it, "pbrMetallicRoughness") }
                    val colorTexture = pbr?.let { getObjectOrNull(it, "baseColorTexture") }
                    // The chain goes material, baseColorTexture, textures, image source, and then
                    // the image's bufferView. Only images stored in the BIN chunk within its
                    // bounds are decoded; an image without a bufferView ends as null.
                    val imageIndex = colorTexture?.let { texture ->
                        val textureIndex = getIntOrDefault(texture, "index", 0)
                        val sourceIndex = getIntOrDefault(
                            getObjectAt(getArrayOrEmpty(json, "textures"), textureIndex),
                            "source",
                            -1,
                        )
                        if (sourceIndex < 0) {
                            null
                        } else if (imageIndexCache.containsKey(sourceIndex)) {
                            imageIndexCache[sourceIndex]
                        } else {
                            var image: Int? = null
                            val bufferViewIndex = getIntOrDefault(
                                getObjectAt(getArrayOrEmpty(json, "images"), sourceIndex),
                                "bufferView",
                                -1,
                            )
                            if (bufferViewIndex >= 0) {
                                val bufferView = getObjectAt(
                                    getArrayOrEmpty(json, "bufferViews"),
                                    bufferViewIndex,
                                )
                                val start = getIntOrDefault(bufferView, "byteOffset", 0)
                                val length = getIntOrDefault(bufferView, "byteLength", 0)
                                if (getIntOrDefault(bufferView, "buffer", 0) == 0 && start >= 0 &&
                                    length >= 0 && start.toLong() + length <= binary.limit()
                                ) {
                                    image = decodeImage(
                                        ByteArray(length).also {
                                            // A duplicate is used so the shared buffer's position
                                            // is left alone; readAccessor relies on absolute reads
                                            // only.
                                            val duplicate = binary.duplicate()
                                            duplicate.position(start)
                                            duplicate.get(it)
                                        },
                                    )?.let {
                                        images.add(it)
                                        images.lastIndex
                                    }
                                }
                            }
                            imageIndexCache[sourceIndex] = image
                            image
                        }
                    }
                    // Without a baseColorFactor, textured materials default to white and
                    // untextured ones to grey. glTF multiplies the factor with the texture, so
                    // white keeps texture colors unchanged.
                    val color = pbr?.let {
                        getFloatArrayOrDefault(
                            it,
                            "baseColorFactor",
                            if (imageIndex == null) floatArrayOf(0.7f, 0.7f, 0.7f, 1f)
                            else floatArrayOf(1f, 1f, 1f, 1f),
                        )
                    } ?: floatArrayOf(0.7f, 0.7f, 0.7f, 1f)
                    val materialKey = material?.asInt
                    // The first primitive that uses a material fixes its color slot; later
                    // primitives with the same key reuse it.
                    val materialIndex = materialIndexMap.getOrPut(materialKey) {
                        materialColors.add(color)
                        materialColors.lastIndex
                    }
                    // Extend the previous submesh when it uses the same image and material and is contiguous
                    val lastSubmesh = submeshes.lastOrNull()
                    // This merges only ranges that touch. For example, a submesh with start 0 and
                    // count 30, followed by 12 more indices with the same image and material while
                    // indices.size is 30, becomes count 42.
                    if (lastSubmesh != null && lastSubmesh.image == imageIndex &&
                        lastSubmesh.material == materialIndex &&
                        lastSubmesh.start + lastSubmesh.count == indices.size
                    ) {
                        submeshes[submeshes.lastIndex] = lastSubmesh.copy(
                            count = lastSubmesh.count + primitiveIndices.size,
                        )
                    } else {
                        submeshes.add(
                            CharacterSubmesh(
                                start = indices.size,
                                count = primitiveIndices.size,
                                image = imageIndex,
                                material = materialIndex,
                            ),
                        )
                    }
                    // Appended only after the submesh step, because that step reads indices.size
                    // before this primitive's indices are added.
                    positions.addAll(den)
                    indices.addAll(primitiveIndices.map { it + vertexOffset })
                    val joints = readAccessor(getIntOrDefault(attrs, "JOINTS_0", 0), 4, false)
                    val weights = readAccessor(getIntOrDefault(attrs, "WEIGHTS_0", 0), 4, true)
                    require(joints.size == den.size && weights.size == den.size)
                    // Joint values are slots in the skin's joints list, not node indices. Weights
                    // must be non-negative, and an all-zero weight set is handled later by the
                    // epsilon in samplePose.
                    require(joints.all { value ->
                        value.all { it >= 0f && it.toInt() in this.joints.indices }
                    } && weights.all { value -> value.all { it >= 0f } })
                    jointIndices.addAll(joints)
                    jointWeights.addAll(weights)
                    val primitiveNormals = if (attrs.has("NORMAL")) {
                        readAccessor(getIntOrDefault(attrs, "NORMAL", 0), 3, true)
                    } else {
                        // Accumulate face normals per vertex
                        val accumulated = Array(den.size) { FloatArray(3) }
                        primitiveIndices.chunked(3).forEach { triangle ->
                            val a = triangle[0]; val b = triangle[1]; val c = triangle[2]
                            val firstEdge = FloatArray(3) { den[b][it] - den[a][it] }
                            val secondEdge = FloatArray(3) { den[c][it] - den[a][it] }
                            val normal = floatArrayOf(
                                firstEdge[1] * secondEdge[2] - firstEdge[2] * secondEdge[1],
                                firstEdge[2] * secondEdge[0] - firstEdge[0] * secondEdge[2],
                                firstEdge[0] * secondEdge[1] - firstEdge[1] * secondEdge[0],
                            )
                            listOf(a, b, c).forEach { vertex ->
                                repeat(3) { accumulated[vertex][it] += normal[it] }
                            }
                        }
                        Array(den.size) { CharacterMath.normalizeQuaternion(accumulated[it]) }
                    }
                    require(primitiveNormals.size == den.size)
                    normals.addAll(primitiveNormals)
                    // A VEC3 color accessor has no alpha, and the alpha is filled with 1 when
                    // colors are flattened below.
                    val colorAccessor = if (attrs.has("COLOR_0")) {
                        val index = getIntOrDefault(attrs, "COLOR_0", 0)
                        val type = getStringOrDefault(
                            getObjectAt(getArrayOrEmpty(json, "accessors"), index),
                            "type",
                            "",
                        )
                        readAccessor(index, if (type == "VEC3") 3 else 4, true)
                    } else {
                        Array(den.size) { floatArrayOf(1f, 1f, 1f, 1f) }
                    }
                    require(colorAccessor.size == den.size)
                    colorAccessor.forEach { value ->
                        repeat(4) { colors.add(value.getOrElse(it) { 1f }) }
                    }
                    // The texture's texCoord picks the UV set, for example TEXCOORD_1. UVs are
                    // zero when there is no decoded image or the set is missing.
                    val texCoordName = "TEXCOORD_${colorTexture?.let { getIntOrDefault(it, "texCoord", 0) } ?: 0}"
                    val textureCoordinates = if (imageIndex != null && attrs.has(texCoordName)) {
                        readAccessor(getIntOrDefault(attrs, texCoordName, 0), 2, true)
                    } else {
                        Array(den.size) { FloatArray(2) }
                    }
                    require(textureCoordinates.size == den.size)
                    textureCoordinates.forEach { uv -> texCoords.addAll(uv.toList()) }
                }
        }
        // Primitives can all be filtered out above, and this requires at least one triangle to
        // survive.
        require(positions.isNotEmpty() && indices.isNotEmpty()) { "Empty skinned mesh" }
        // Clips whose channels are all dropped are still kept, but with empty lists. When the file
        // has no animations at all, a single channel-less Rest clip is returned, so animations is
        // never empty.
        animations = getArrayOrEmpty(json, "animations").mapIndexedNotNull { index, value ->
            val animation = value.asJsonObject
            val channels = getArrayOrEmpty(animation, "channels").mapNotNull { channelValue ->
                val channel = channelValue.asJsonObject
                val target = getObjectOrNull(channel, "target") ?: return@mapNotNull null
                val path = getStringOrDefault(target, "path", "")
                // For pointer channels, node holds a materialColors slot rather than a glTF
                // material index. Materials that no kept primitive used are dropped.
                val targetIndex = if (path == "pointer") {
                    // Only material base color pointers are animated
                    val pointer = getObjectOrNull(target, "extensions")
                        ?.let { getObjectOrNull(it, "KHR_animation_pointer") }
                        ?.let { getStringOrDefault(it, "pointer", "") }
                        .orEmpty()
                    val parts = pointer.split('/').filter(String::isNotEmpty)
                    // A pointer such as /materials/2/pbrMetallicRoughness/baseColorFactor splits
                    // into four parts, with the material number in the second part.
                    if (parts.size != 4 || parts[0] != "materials" ||
                        parts[2] != "pbrMetallicRoughness" || parts[3] != "baseColorFactor"
                    ) return@mapNotNull null
                    val materialNumber = parts[1].toIntOrNull() ?: return@mapNotNull null
                    materialIndexMap[materialNumber] ?: return@mapNotNull null
                } else {
                    val node = getIntOrDefault(target, "node", -1)
                    // Other paths, such as morph weights, and invalid node targets are dropped.
                    if (node !in nodes.indices || path !in listOf("translation", "rotation", "scale")) {
                        return@mapNotNull null
                    }
                    node
                }
                val sampler = getObjectAt(
                    getArrayOrEmpty(animation, "samplers"),
                    getIntOrDefault(channel, "sampler", 0),
                )
                val times = readAccessor(getIntOrDefault(sampler, "input", 0), 1, true)
                    .map { it[0] }.toFloatArray()
                // Ordered, non-negative key times are what the clamping and binarySearch in
                // Channel.sample rely on.
                require(times.isNotEmpty() && times.all { it >= 0f } &&
                    times.asList().zipWithNext().all { (left, right) -> right >= left })
                val interpolation = getStringOrDefault(sampler, "interpolation", "LINEAR")
                val values = readAccessor(
                    getIntOrDefault(sampler, "output", 0),
                    if (path == "rotation" || path == "pointer") 4 else 3,
                    true,
                )
                // CUBICSPLINE stores an in-tangent, a value and an out-tangent for each key, hence
                // three entries per time.
                require(values.size == times.size * if (interpolation == "CUBICSPLINE") 3 else 1)
                Channel(targetIndex, path, interpolation, times, values)
            }
            Animation(
                name = getStringOrDefault(animation, "name", "Clip $index"),
                channels = channels.filter { it.path != "pointer" },
                materials = channels.filter { it.path == "pointer" },
            )
        }.ifEmpty { listOf(Animation("Rest", emptyList(), emptyList())) }
    }

    /**
     * Returns count elements of exactly components floats each. The normalized argument only lets
     * the accessor's own normalized flag take effect; it never forces normalization.
     */
    private fun readAccessor(index: Int, components: Int, normalized: Boolean): Array<FloatArray> {
        checkpoint()
        val accessor = getObjectAt(getArrayOrEmpty(json, "accessors"), index)
        require(!accessor.has("sparse")) { "Sparse accessor" }
        val expectedComponents = mapOf(
            "SCALAR" to 1,
            "VEC2" to 2,
            "VEC3" to 3,
            "VEC4" to 4,
            "MAT4" to 16,
        )[getStringOrDefault(accessor, "type", "")]
        // A mismatched type throws, so JOINTS_0 and WEIGHTS_0 must be VEC4 and key times SCALAR.
        require(expectedComponents == components)
        val type = getIntOrDefault(accessor, "componentType", 0)
        // These are the glTF component type codes for byte, unsigned byte, short, unsigned short,
        // unsigned int and float, with their sizes in bytes.
        val size = when (type) {
            5120, 5121 -> 1
            5122, 5123 -> 2
            5125, 5126 -> 4
            else -> error("Accessor component")
        }
        val view = getObjectAt(getArrayOrEmpty(json, "bufferViews"), getIntOrDefault(accessor, "bufferView", -1))
        require(getIntOrDefault(view, "buffer", 0) == 0)
        val count = getIntOrDefault(accessor, "count", 0)
        // Without a byteStride, elements are tightly packed.
        val stride = getIntOrDefault(view, "byteStride", components * size)
        val viewOffset = getIntOrDefault(view, "byteOffset", 0)
        val accessorOffset = getIntOrDefault(accessor, "byteOffset", 0)
        val start = viewOffset.toLong() + accessorOffset.toLong()
        // last is the byte just past the final element. For 10 VEC3 floats with stride 12 starting
        // at 0, that is 9 * 12 + 12 = 120, which must fit both the BIN chunk and the view's
        // byteLength.
        val last = start + (count - 1).coerceAtLeast(0) * stride.toLong() +
            components.toLong() * size
        require(count >= 0 && stride >= components * size && viewOffset >= 0 &&
            accessorOffset >= 0 && last <= binary.limit() &&
            last <= viewOffset.toLong() + getIntOrDefault(view, "byteLength", 0)) { "Accessor bounds" }
        // Limits the number of floats allocated relative to the buffer size, so a large count with
        // a zero-size stride cannot blow up memory.
        require(count.toLong() * components <= binary.limit().toLong() * 4) { "Accessor size" }
        val shouldNormalize = normalized && accessor.get("normalized")?.asBoolean == true
        return Array(count) { element ->
            FloatArray(components) { component ->
                val offset = start + element * stride.toLong() + component * size.toLong()
                val value = when (type) {
                    5120 -> binary.get(offset.toInt()).toFloat()
                    5121 -> (binary.get(offset.toInt()).toInt() and 0xFF).toFloat()
                    5122 -> binary.getShort(offset.toInt()).toFloat()
                    5123 -> (binary.getShort(offset.toInt()).toInt() and 0xFFFF).toFloat()
                    // The value is masked to read as unsigned. Floats above 2^24 lose precision in
                    // the conversion.
                    5125 -> (binary.getInt(offset.toInt()).toLong() and 0xFFFF_FFFFL).toFloat()
                    else -> binary.getFloat(offset.toInt())
                }
                // NaN or infinite floats in the buffer are rejected.
                require(value.isFinite())
                if (!shouldNormalize) {
                    value
                } else when (type) {
                    // Signed normalization clamps at -1, because -128 / 127 would fall below it.
                    5120 -> max(value / 127f, -1f)
                    5121 -> value / 255f
                    5122 -> max(value / 32767f, -1f)
                    5123 -> value / 65535f
                    else -> value
                }
            }
        }
    }

    /**
     * Returns six floats per vertex, in positions order. A null animation gives the rest pose.
     */
    fun samplePose(animation: Animation?, time: Float): Array<FloatArray> {
        // The rest transforms are copied so that writing sampled values never changes the nodes.
        val translations = ArrayList<FloatArray>(nodes.size).apply { nodes.forEach { add(it.t.copyOf()) } }
        val rotations = ArrayList<FloatArray>(nodes.size).apply { nodes.forEach { add(it.r.copyOf()) } }
        val scales = ArrayList<FloatArray>(nodes.size).apply { nodes.forEach { add(it.s.copyOf()) } }
        // Sampled values are written over the copies. Material pointer channels are not part of
        // channels, so they never reach this step.
        animation?.channels?.forEach { channel ->
            channel.sample(time).copyInto(
                when (channel.path) {
                    "rotation" -> rotations[channel.node]
                    "scale" -> scales[channel.node]
                    else -> translations[channel.node]
                },
            )
        }
        // Global matrices are memoized per call. The recursion depth is bounded by the hierarchy
        // check in the constructor.
        val globalCache = arrayOfNulls<FloatArray>(nodes.size)
        fun globalMatrix(node: Int): FloatArray {
            globalCache[node]?.let { return it }
            val local = nodes[node].matrix
                ?: CharacterMath.composeTransform(translations[node], rotations[node], scales[node])
            val matrix = if (nodes[node].parent >= 0) {
                CharacterMath.multiplyMatrices(globalMatrix(nodes[node].parent), local)
            } else {
                local
            }
            globalCache[node] = matrix
            return matrix
        }
        // Each joint matrix is the joint's current global transform times its inverse bind matrix,
        // taking bind-pose vertices into the posed space.
        val jointMatrices = Array(joints.size) { jointIndex ->
            CharacterMath.multiplyMatrices(globalMatrix(joints[jointIndex]), inverseBindMatrices[jointIndex])
        }
        // Each result holds the skinned position followed by the skinned normal
        return Array(positions.size) { vertex ->
            val weights = jointWeights[vertex]
            // Weights are rescaled to sum to 1, so 0.3 and 0.3 act as 0.5 each. With all weights
            // zero the skin matrix stays zero, and the vertex collapses to the origin.
            val totalWeight = weights.sum().coerceAtLeast(FLOAT_EPSILON)
            val skinMatrix = FloatArray(16)
            repeat(4) { component ->
                if (weights[component] > 0f) {
                    val matrix = jointMatrices[jointIndices[vertex][component].toInt()]
                    repeat(16) { skinMatrix[it] += matrix[it] * (weights[component] / totalWeight) }
                }
            }
            val position = positions[vertex]
            val normal = normals[vertex]
            // Matrices are column-major, with the translation at indices 12 to 14. The normal uses
            // only the upper 3x3, so translation does not affect it.
            floatArrayOf(
                skinMatrix[0] * position[0] + skinMatrix[4] * position[1] + skinMatrix[8] * position[2] + skinMatrix[12],
                skinMatrix[1] * position[0] + skinMatrix[5] * position[1] + skinMatrix[9] * position[2] + skinMatrix[13],
                skinMatrix[2] * position[0] + skinMatrix[6] * position[1] + skinMatrix[10] * position[2] + skinMatrix[14],
            ) + CharacterMath.normalizeQuaternion(
                floatArrayOf(
                    skinMatrix[0] * normal[0] + skinMatrix[4] * normal[1] + skinMatrix[8] * normal[2],
                    skinMatrix[1] * normal[0] + skinMatrix[5] * normal[1] + skinMatrix[9] * normal[2],
                    skinMatrix[2] * normal[0] + skinMatrix[6] * normal[1] + skinMatrix[10] * normal[2],
                ),
            )
        }
    }

    private companion object {
        const val MAX_FILE_BYTES = 26_214_400
        const val MAX_HIERARCHY_DEPTH = 512
        /**
         * This is 2^-23, the single-precision machine epsilon, used as a floor for divisors.
         */
        const val FLOAT_EPSILON = 1.1920929e-7f
    }
}
