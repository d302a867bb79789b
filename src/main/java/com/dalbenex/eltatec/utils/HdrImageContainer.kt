/*
 * Finds the base image, gain-map image and gain metadata inside a JPEG or HEIF byte array, and
 * separately reads a colour field from a HEIF primary image. parseHdrImage dispatches on the
 * leading bytes: JPEG goes through parseJpegSegments and the MPF index to an embedded secondary
 * JPEG, while an ftyp file is loaded into Heif. Heif's constructor walks meta, pitm, iinf and iref
 * eagerly, and item bytes are gathered lazily from iloc. HEIF outputs come from buildItemBytes,
 * which copies the whole file and rewrites it so a chosen item becomes primary. Malformed input
 * surfaces as IllegalArgumentException, NoSuchElementException or IndexOutOfBoundsException, which
 * both public entry points turn into null.
 */
package com.dalbenex.eltatec.utils

import kotlin.math.pow

/** Container structure parsing for JPEG (gain map) and HEIF (tmap derived image) files. */
object HdrImageContainer {
    /**
     * Returns null for unsupported or malformed input rather than throwing; only the three
     * exception types caught below are absorbed, so any other exception from the parsers still
     * propagates.
     */
    fun parseHdrImage(bytes: ByteArray): HdrImageParts? {
        // Accepts 16 to 0x2000000 bytes (33,554,432, i.e. 32 MiB); the 16-byte floor lets the ftyp
        // check read bytes 4..7 and the first box header without a bounds failure.
        if (bytes.size !in 16..0x2000000) return null
        try {
            // The two-byte JPEG start marker selects the MPF/gain-map path; otherwise a box type
            // of ftyp at offset 4 (the first box's type field) selects HEIF.
            if (bytes[0] == 0xff.toByte() && bytes[1] == 0xd8.toByte()) {
                return parseGainMapImage(bytes)
            } else if (String(bytes, 4, 4, Charsets.US_ASCII) == "ftyp") return Heif(bytes).getHdrParts()
        } catch (e1: IllegalArgumentException) {
        } catch (e2: NoSuchElementException) {
        } catch (e3: IndexOutOfBoundsException) {
        }
        // Reached when neither signature matches or when parsing threw one of the caught
        // exceptions.
        return null
    }

    /** Transfer characteristics (PQ or HLG) of a 10-bit BT.2020 HEIF primary image, if it has them. */
    fun parseTransferCharacteristics(bytes: ByteArray): Int? {
        // Same size window as parseHdrImage, so both entry points reject the same inputs before
        // any parsing.
        if (bytes.size !in 16..0x2000000) return null
        // Heif's constructor already parses meta, pitm, iinf and iref, so structural errors there
        // also become null here.
        return try {
            Heif(bytes).readColorPrimaries()
        } catch (e1: IllegalArgumentException) {
            null
        } catch (e2: NoSuchElementException) {
            null
        } catch (e3: IndexOutOfBoundsException) {
            null
        }
    }

    /**
     * Eagerly indexes the meta box of a HEIF file; the constructor throws on any structural
     * violation, so a constructed instance always has exactly one meta, pitm and iinf box, and
     * every infe has a unique id.
     */
    internal class Heif(val bytes: ByteArray) {
        /**
         * Direct children of the meta box, parsed after its 4-byte version/flags header.
         */
        val boxes: ArrayList<Box>
        val primaryItemBox: Box
        /**
         * Byte width of item ids in pitm: 2 for pitm version 0, else 4. buildItemBytes reuses it
         * to overwrite the primary id in place.
         */
        val offsetSize: Int
        val primaryItemId: Long
        val itemInfoBoxes: ArrayList<Box>
        /**
         * Maps each item id to its infe box, in file order; duplicate ids are rejected in init.
         */
        val itemInfoById: LinkedHashMap<Long, Box>
        /**
         * Four-character item type per id, read from each infe box.
         */
        val itemTypeById: LinkedHashMap<Long, String>
        /**
         * One triple per iref child box: reference type, source item id, and target item ids in
         * order.
         */
        val itemReferences: List<Triple<String, Long, List<Long>>>
        /**
         * Computed only on first access, so HEIF files whose iloc is malformed still work for
         * readColorPrimaries and buildItemBytes; getHdrParts forces it when a tmap or Apple gain
         * map is found.
         */
        private val items: Map<Long, ByteArray> by lazy {
            // Extents of each item from the iloc box, as pairs of length and file offset
            val itemIdsByLocation = LinkedHashMap<Long, ArrayList<Long>>()
            // single throws if iloc is missing or repeated, which callers treat as invalid input.
            val iloc = boxes.single { it.type == "iloc" }
            val version = bytes[iloc.payload].toInt()
            require(version in 0..2)
            val location = HdrBytes(
                bytes = bytes,
                start = iloc.payload + 4,
                end = iloc.end,
            )
            // One byte packs two 4-bit sizes; e.g. 0x44 gives offsetSize 4 and lengthSize 4, 0x48
            // gives 4 and 8.
            val sizes = location.readLongOfBytes(1).toInt()
            val offsetSize = sizes shr 4
            val lengthSize = sizes and 0xf
            require(listOf(4, 8).contains(offsetSize))
            require(listOf(4, 8).contains(lengthSize))
            // High nibble is the base offset width; the low nibble is the index width, which only
            // exists from version 1 on, so version 0 forces 0.
            val sizes1 = location.readLongOfBytes(1).toInt()
            val baseOffet = sizes1 shr 4
            require(listOf(0, 4, 8).contains(baseOffet))
            val indexSize = if (version == 0) 0 else sizes1 and 0xf
            require(listOf(0, 4, 8).contains(indexSize))
            // Item ids and the item count are 2 bytes before version 2 and 4 bytes from version 2.
            val idSize = if (version < 2) 2 else 4
            val itemCount = location.readLongOfBytes(idSize).toInt()
            repeat(itemCount) {
                val id = location.readLongOfBytes(idSize)
                if (version != 0) {
                    // Only items stored at file offsets are supported
                    val construction = location.readLongOfBytes(2).toInt() and 15
                    require(construction == 0)
                }
                // Data reference index
                location.readLongOfBytes(2)
                // Base offset is added to every extent offset of this item; a zero width means
                // base 0.
                val base = if (baseOffet == 0) 0L else location.readLongOfBytes(baseOffet)
                val extentCount = location.readLongOfBytes(2).toInt()
                val itemExtents = ArrayList<Long>()
                repeat(extentCount) {
                    if (indexSize != 0) {
                        location.readLongOfBytes(indexSize)
                    }
                    // Absolute file offset of this extent; a base of 100 and an extent offset of
                    // 50 give 150.
                    val item = base + location.readLongOfBytes(offsetSize)
                    val length = location.readLongOfBytes(lengthSize)
                    // Rejects extents outside the file; writing the check as length > size - item
                    // avoids overflow from adding two large longs.
                    if (item < 0 || item > bytes.size || length > bytes.size - item) {
                        throw IllegalArgumentException()
                    }
                    // Extents are stored flat as length, offset, length, offset…; e.g. extents
                    // (100, 10) and (150, 5) become [10, 100, 5, 150].
                    itemExtents.add(length)
                    itemExtents.add(item)
                }
                // A second iloc entry for the same item id is invalid.
                require(itemIdsByLocation[id] == null)
                itemIdsByLocation[id] = itemExtents
            }
            // The iloc payload must be consumed exactly; trailing or missing bytes reject the
            // file.
            if (location.position != location.end) {
                throw IllegalArgumentException()
            }
            // Concatenates each item's extents in order: for [10, 100, 5, 150] the result is 15
            // bytes, bytes 100..109 then 150..154.
            itemIdsByLocation.mapValues {
                val sizeOffsets = it.value
                // Even indices hold lengths, so this sum is the item's total size.
                val size = sizeOffsets.filterIndexed { index, _ -> index % 2 == 0 }.sum()
                val itemBytes = ByteArray(size.toInt())
                var location = 0
                sizeOffsets.chunked(2).forEach {
                    val length = it[0].toInt()
                    val offset = it[1].toInt()
                    bytes.copyInto(itemBytes, location, offset, offset + length)
                    location += length
                }
                itemBytes
            }
        }

        /**
         * Order matters: boxes must exist before pitm, iinf and iref can be located, and
         * itemInfoById must exist before itemTypeById.
         */
        init {
            // Exactly one top-level meta box is required; single throws otherwise.
            val metaBox = parseBoxes(
                bytes = bytes,
                contentOffset = 0,
                contentEnd = bytes.size,
            ).single { it.type == "meta" }
            // Skips the 4-byte version/flags header of meta before parsing its children.
            boxes = parseBoxes(
                bytes = bytes,
                contentOffset = metaBox.payload + 4,
                contentEnd = metaBox.end,
            )
            primaryItemBox = boxes.single { it.type == "pitm" }
            // pitm version 0 stores a 16-bit item id, later versions a 32-bit one.
            offsetSize = if (bytes[primaryItemBox.payload].toInt() == 0) {
                2
            } else {
                4
            }
            primaryItemId = HdrBytes(
                bytes = bytes,
                start = primaryItemBox.payload + 4,
                end = primaryItemBox.end,
            ).readLongOfBytes(offsetSize)
            val infeBox = boxes.single { it.type == "iinf" }
            // Skips the 4-byte full-box header plus the entry count, which is 2 bytes in iinf
            // version 0 and 4 bytes otherwise: 6 or 8 bytes in total.
            val contentOffset = infeBox.payload + if (bytes[infeBox.payload].toInt() == 0) {
                6
            } else {
                8
            }
            itemInfoBoxes = parseBoxes(
                bytes = bytes,
                contentOffset = contentOffset,
                contentEnd = infeBox.end,
            )
            itemInfoById =
                LinkedHashMap<Long, Box>(16.coerceAtLeast(itemInfoBoxes.size)).also { map ->
                    itemInfoBoxes.forEach { box ->
                        require(box.type == "infe")
                        // Only infe versions 2 and 3 are accepted, since only they carry an item
                        // type at a fixed position.
                        require(bytes[box.payload] >= 2 && bytes[box.payload] < 4)
                        val id = HdrBytes(
                            bytes = bytes,
                            start = box.payload + 4,
                            end = box.end,
                        ).readLongOfBytes(
                            when (bytes[box.payload]) {
                                // infe version 2 uses a 16-bit item id, version 3 a 32-bit one.
                                2.toByte() -> 2
                                else -> 4
                            },
                        )
                        map[id] = box
                    }
                    // Fewer map entries than infe boxes means two boxes shared an id, which is
                    // rejected.
                    require(map.size == itemInfoBoxes.size)
                }
            itemTypeById =
                LinkedHashMap<Long, String>(16.coerceAtLeast(itemInfoById.size)).also { map ->
                    itemInfoById.forEach { (id, box) ->
                        map[id] = HdrBytes(
                            bytes = bytes,
                            start = box.payload + 4 + if (bytes[box.payload].toInt() == 2) {
                                // The item type follows the header (4), the id (2 or 4) and a
                                // 2-byte field; e.g. version 2 reads the type at payload + 8.
                                2
                            } else {
                                4
                            } + 2,
                            end = box.end,
                        ).readString(4)
                    }
                }
            // iref is optional; without it, no references are known and getHdrParts can only fail.
            val irefBox = boxes.find { it.type == "iref" }
            itemReferences = if (irefBox == null) {
                emptyList()
            } else {
                // iref version 0 uses 16-bit ids for both source and targets, other versions
                // 32-bit.
                val idSize = when (bytes[irefBox.payload].toInt()) {
                    0 -> 2
                    else -> 4
                }
                // Accumulated across all reference boxes so that many small reference lists cannot
                // exceed 0x4000 ids in total.
                var totalItems = 0
                parseBoxes(
                    bytes = bytes,
                    contentOffset = irefBox.payload + 4,
                    contentEnd = irefBox.end,
                ).map {
                    val bytes1 = HdrBytes(
                        bytes = bytes,
                        start = it.payload,
                        end = it.end,
                    )
                    val from = bytes1.readLongOfBytes(idSize)
                    val items = bytes1.readLongOfBytes(2).toInt()
                    // Caps each reference list at 0x1000 targets before allocating the target
                    // list.
                    require(items <= 0x1000)
                    totalItems += items
                    require(totalItems <= 0x4000)
                    Triple<String, Long, List<Long>>(
                        it.type,
                        from,
                        List(items) { bytes1.readLongOfBytes(idSize) },
                    )
                }
            }
        }

        /**
         * Returns the second two-byte nclx field of the primary item's first associated colr
         * property, but only when the primary is hvc1 or grid, the first nclx field is 9, the
         * third is 0, 1 or 9, and a pixi property reports three 10-bit planes; any other
         * combination gives null.
         */
        fun readColorPrimaries(): Int? {
            val itemId = primaryItemId
            if (itemTypeById[itemId] !in listOf("hvc1", "grid")) {
                return null
            }
            // Properties live in iprp/ipco and are linked to items through ipma; single requires
            // exactly one iprp and ipco.
            val iprpBox = boxes.single { it.type == "iprp" }
            val iprpBoxes = parseBoxes(
                bytes = bytes,
                contentOffset = iprpBox.payload,
                contentEnd = iprpBox.end,
            )
            val ipcoBox = iprpBoxes.single { it.type == "ipco" }
            val contentBoxes = parseBoxes(
                bytes = bytes,
                contentOffset = ipcoBox.payload,
                contentEnd = ipcoBox.end,
            )
            // Property boxes associated with the primary item, in association order, which decides
            // which colr and pixi are used.
            val indexedAssociations = ArrayList<Box>()
            // Every ipma box is scanned, not just the first.
            iprpBoxes.filter { it.type == "ipma" }.forEach {
                val bytes = HdrBytes(
                    bytes = bytes,
                    start = it.payload,
                    end = it.end,
                )
                val version = bytes.readLongOfBytes(1).toInt()
                // The version picks the item id width and flag bit 0 picks the property index
                // width, so other values are rejected.
                require(version in 0..1)
                val flags = bytes.readLongOfBytes(3).toInt()
                require(flags in 0..1)
                val count = bytes.readLongOfBytes(4)
                require(count <= 0x1000)
                repeat(count.toInt()) {
                    val id = bytes.readLongOfBytes(
                        when (version) {
                            0 -> 2
                            else -> 4
                        },
                    )
                    val items = bytes.readLongOfBytes(1).toInt()
                    repeat(items) {
                        // The top bit of each index is masked off, leaving a 7-bit or 15-bit
                        // index.
                        val property = when (flags) {
                            0 -> 0x7f and bytes.readLongOfBytes(1).toInt()
                            else -> 0x7fff and bytes.readLongOfBytes(2).toInt()
                        }
                        // Indices are 1-based into ipco; 0 means no property, hence the check
                        // against size rather than size - 1.
                        require(property <= contentBoxes.size)
                        if (id == itemId) {
                            if (property > 0) {
                                indexedAssociations.add(contentBoxes[property - 1])
                            }
                        }
                    }
                }
            }
            // Only the first associated colr box is examined; later ones are ignored.
            indexedAssociations.filter { it.type == "colr" }.firstOrNull()?.let {
                val bytes = HdrBytes(
                    bytes = bytes,
                    start = it.payload,
                    end = it.end,
                )
                // Only the nclx colour type is handled; other colr types give null.
                if (bytes.readString(4) != "nclx") {
                    return null
                }
                if (bytes.readLongOfBytes(2) != 9L) {
                    return null
                }
                val primaries = bytes.readLongOfBytes(2).toInt()
                if (primaries != 16 && primaries != 18) {
                    return null
                }
                if (bytes.readLongOfBytes(2).toInt() !in listOf(0, 1, 9)) {
                    return null
                }
                // The final byte must have its low 7 bits clear and end the box exactly; otherwise
                // the input counts as malformed and the caller gets null via the exception.
                require(bytes.readLongOfBytes(1).toInt() and 0x7f == 0 && bytes.position == bytes.end)
                // Without an associated pixi box the method falls through to null.
                indexedAssociations.filter { it.type == "pixi" }.firstOrNull()?.let {
                    val bytes = HdrBytes(
                        bytes = this@Heif.bytes,
                        start = it.payload,
                        end = it.end,
                    )
                    // pixi's version and flags must both be zero.
                    require(bytes.readLongOfBytes(4) == 0L)
                    val planes = bytes.readLongOfBytes(1).toInt()
                    if (planes != 3) {
                        return null
                    }
                    // Each of the three planes must report exactly 10 bits.
                    if (List(planes) { bytes.readLongOfBytes(1).toInt() }.any { it != 10 }) {
                        return null
                    }
                    require(bytes.position == bytes.end)
                    return primaries
                }
            }
            return null
        }

        /**
         * Tries a tmap derived image first and then an Apple-style auxiliary gain map. Each
         * successful result carries full-file copies rewritten by buildItemBytes for the base and
         * gain items.
         */
        fun getHdrParts(): HdrImageParts? {
            // Looks for a dimg reference from a tmap item to exactly two inputs, the first used as
            // base and the second as gain, where either the tmap itself or its base input is the
            // primary item.
            itemReferences.find {
                it.first == "dimg" && itemTypeById[it.second] == "tmap" &&
                        it.third.size == 2 && (it.second == primaryItemId || it.third.first() == primaryItemId)
            }?.let {
                val contentBytes = items[it.second] ?: return null
                // The tmap payload must start with a zero byte before it is handed to the metadata
                // parser.
                require(contentBytes.isNotEmpty() && contentBytes[0].toInt() == 0)
                // Records whether the file's primary item is the tone-mapped result rather than
                // the base image.
                val isPrimary = primaryItemId == it.second
                return HdrImageParts(
                    base = buildItemBytes(it.third[0]),
                    gain = buildItemBytes(it.third[1]),
                    metadata = HdrGainMetadata.parse(
                        version = 1,
                        bytes = contentBytes,
                    ),
                    primaryIsToneMap = isPrimary,
                )
            }
            val iprpBox = boxes.single { it.type == "iprp" }
            val iprpBoxes = parseBoxes(
                bytes = bytes,
                contentOffset = iprpBox.payload,
                contentEnd = iprpBox.end,
            )
            val ipcoBox = iprpBoxes.single { it.type == "ipco" }
            val contentBoxes = parseBoxes(
                bytes = bytes,
                contentOffset = ipcoBox.payload,
                contentEnd = ipcoBox.end,
            )
            // auxC property value that marks an auxiliary image as this gain map.
            val gainMapUrn = "urn:com:apple:photo:2020:aux:hdrgainmap"
            // The auxC string starts after the 4-byte full-box header and is cut at its first NUL.
            // indexOfFirst gives -1 when nothing matches, so adding 1 turns "not found" into 0 and
            // a match at list position 2 into property index 3.
            val gainMapIndex = 1 + contentBoxes.indexOfFirst {
                it.type == "auxC" && String(
                    bytes,
                    it.payload + 4,
                    it.end - it.payload - 4,
                    Charsets.US_ASCII,
                ).substringBefore('\u0000') == gainMapUrn
            }
            if (gainMapIndex == 0) {
                return null
            }
            // Unlike readColorPrimaries, this path requires exactly one ipma box.
            val ipmaBox = iprpBoxes.single { it.type == "ipma" }
            val bytes = HdrBytes(
                bytes = bytes,
                start = ipmaBox.payload,
                end = ipmaBox.end,
            )
            val version = bytes.readLongOfBytes(1).toInt()
            val flags = bytes.readLongOfBytes(3).toInt()
            val count = bytes.readLongOfBytes(4)
            require(count <= 0x1000)
            var associationId: Long? = null
            // Finds an item that has the gain-map auxC property and is linked by an auxl reference
            // to the primary; if several qualify, the last one found is kept.
            repeat(count.toInt()) {
                val id = bytes.readLongOfBytes(
                    when (version >= 1) {
                        true -> 4
                        else -> 2
                    },
                )
                repeat(bytes.readLongOfBytes(1).toInt()) {
                    val property = when (flags and 1) {
                        0 -> 0x7f and bytes.readLongOfBytes(1).toInt()
                        else -> 0x7fff and bytes.readLongOfBytes(2).toInt()
                    }
                    if (property == gainMapIndex) {
                        itemReferences.find { it.first == "auxl" && it.second == id && primaryItemId in it.third }
                            ?.let {
                                associationId = id
                            }
                    }
                }
            }
            // The gain-map item must be described by a cdsc-linked mime item, whose bytes are
            // searched as XMP text.
            associationId?.let { itemId ->
                itemReferences.find {
                    it.first == "cdsc" && itemId in it.third &&
                            itemTypeById[it.second] == "mime"
                }?.let {
                    val bytes =
                        (items[it.second] ?: return null).toString(Charsets.UTF_8)
                    // Only HDRGainMapVersion 65536 is accepted; any other or missing value throws,
                    // so the caller returns null.
                    require(bytes.findFloatAttribute("HDRGainMapVersion")?.toInt() == 65536)
                    var headroom = bytes.findFloatAttribute("HDRGainMapHeadroom")
                    // When the XMP has no headroom, it is taken from an Exif item describing the
                    // primary item; failing both, there is no result.
                    if (headroom == null) {
                        headroom = itemReferences.find {
                            it.first == "cdsc" && primaryItemId in it.third &&
                                    itemTypeById[it.second] == "Exif"
                        }?.let { items[it.second]?.let(::readExifHeadroom) } ?: return null
                    }
                    // The primary item is the base here, so the primary is never reported as
                    // tone-mapped.
                    return HdrImageParts(
                        base = buildItemBytes(primaryItemId),
                        gain = buildItemBytes(itemId),
                        metadata = HdrGainMetadata.fromHeadroom(headroom),
                        primaryIsToneMap = false,
                    )
                }
            }
            return null
        }

        /**
         * Produces a full copy of the file in which savedId is the primary item. Only the copy is
         * changed, so the same Heif can build several outputs.
         */
        fun buildItemBytes(savedId: Long): ByteArray {
            // The item must be known and of a supported coded type, and its id must fit in the
            // pitm id width (below 65536 for a 2-byte id).
            require(savedId in itemInfoById.keys)
            require(
                itemTypeById[savedId] in
                        listOf("grid", "hvc1", "av01", "jpeg") &&
                        savedId < when (offsetSize) {
                    2 -> 1L shl 16
                    else -> 1L shl 32
                },
            )
            val bytes = bytes.copyOf()
            val id = savedId
            // Writes the id big-endian into pitm's id field; e.g. offsetSize 2 and id 0x0102 write
            // 0x01 then 0x02.
            repeat(offsetSize) {
                bytes[primaryItemBox.payload + 4 + it] =
                    (id ushr (8 * (offsetSize - it - 1))).toByte()
            }
            // Renaming a grpl box's type to free keeps every box length and offset the same while
            // taking its content out of use.
            boxes.filter { it.type == "grpl" }.forEach {
                "free".toByteArray().copyInto(
                    destination = bytes,
                    destinationOffset = it.start + 4,
                )
            }
            // All iref children except dimg get the same free rename, so only derivation links
            // survive; parsing uses the unmodified original bytes so the offsets match the copy.
            boxes.filter { it.type == "iref" }.forEach {
                parseBoxes(
                    bytes = this@Heif.bytes,
                    contentOffset = it.payload + 4,
                    contentEnd = it.end,
                ).let { boxes ->
                    boxes.filter { it.type != "dimg" }.forEach {
                        "free".toByteArray().copyInto(
                            destination = bytes,
                            destinationOffset = it.start + 4,
                        )
                    }
                }
            }
            // The last byte of each infe's version/flags header gets bit 0 cleared for savedId and
            // set for every other item, so only the chosen item lacks that flag.
            itemInfoById.forEach { (itemId, box) ->
                bytes[box.payload + 3] = (bytes[box.payload + 3]
                    .toInt() and 0xfe or if (itemId == savedId) {
                    0
                } else {
                    1
                }).toByte()
            }
            return bytes
        }
    }

    /**
     * Reads TIFF-style directories whose offsets are relative to origin, the position of the II/MM
     * byte-order mark.
     */
    private class Tiff(val bytes: ByteArray, val origin: Int) {
        /**
         * II means little-endian; anything other than II or MM is rejected.
         */
        val little = HdrBytes(bytes = bytes, start = origin).readString(2).let {
            require(it == "II" || it == "MM")
            it == "II"
        }

        /**
         * Reads the directory at offset, which is relative to origin, and returns each entry with
         * the absolute position of its value.
         */
        fun readEntries(offset: Int): ArrayList<Entry> {
            require(offset in 0..(bytes.size - origin))
            val offset = origin + offset
            val count = readInt(offset, 2)
            // At most 0x400 entries, each 12 bytes: tag, type, count, then a value or an offset.
            require(count <= 0x400)
            return ArrayList<Entry>(count).also { entries ->
                repeat(count) {
                    val entryOffset = offset + 2 + it * 12
                    val tag = readInt(entryOffset, 2)
                    val type = readInt(entryOffset + 2, 2)
                    val count = readInt(entryOffset + 4, 4)
                    // Value size is count times the per-type size, computed as Long so a large
                    // count cannot overflow; unknown types count as 1 byte each.
                    val length = count * when (type) {
                        1 -> 1
                        2 -> 1
                        3 -> 2
                        4 -> 4
                        5 -> 8
                        7 -> 1
                        9 -> 4
                        10 -> 8
                        11 -> 4
                        12 -> 8
                        else -> 1
                    }.toLong()
                    // Values of 4 bytes or fewer sit inside the entry, e.g. type 3 with count 2;
                    // longer ones, such as type 5 with count 1 (8 bytes), are stored at an
                    // origin-relative offset.
                    val data = if (length <= 4) {
                        entryOffset + 8
                    } else {
                        val offset = readInt(entryOffset + 8, 4)
                        require(offset <= bytes.size - origin)
                        origin + offset
                    }
                    // The whole value must lie inside the array.
                    require(length <= bytes.size - data)
                    entries.add(Entry(tag = tag, type = type, count = count, data = data))
                }
            }
        }

        /**
         * Reads an absolute offset; the raw read is byte-swapped when the header is II, and single
         * bytes need no swap.
         */
        fun readInt(offset: Int, size: Int): Int {
            var value = HdrBytes(bytes = bytes, start = offset).readLongOfBytes(size)
            if (little) {
                if (size == 2) {
                    value =
                        (java.lang.Short.reverseBytes(value.toInt().toShort()).toLong() and 0xffff)
                } else if (size == 4) {
                    value = (Integer.reverseBytes(value.toInt()).toLong() and 0xffffffffL)
                }
            }
            // Values above Int.MAX_VALUE, possible for 4-byte fields, are rejected instead of
            // turning negative.
            require(value <= Int.MAX_VALUE)
            return value.toInt()
        }
    }

    /**
     * data is an absolute offset into the Tiff's byte array, not relative to origin.
     */
    private data class Entry(val tag: Int, val type: Int, val count: Int, val data: Int)

    /** Underlying ISO BMFF file structure: the top level consists of boxes. */
    internal data class Box(
        val type: String,
        /**
         * Offset for the start of this box, where the length is encoded.
         */
        val start: Int,
        val payload: Int,
        /**
         * Offset for the first byte after this box.
         */
        val end: Int,
    )

    /**
     * Represent all boxes within the given range, required to cover this whole range.
     */
    private fun parseBoxes(
        bytes: ByteArray,
        contentOffset: Int,
        contentEnd: Int,
    ): ArrayList<Box> {
        /**
         * Ranges must be fully tiled: a child running past contentEnd or ending short of it
         * throws.
         */
        val output = ArrayList<Box>()
        val contentBytes = HdrBytes(
            bytes = bytes,
            start = contentOffset,
            end = contentEnd,
        )
        while (contentBytes.position < contentEnd) {
            // Limits a single level to 0x1000 boxes.
            require(output.size < 0x1000)
            val start = contentBytes.position
            var length = contentBytes.readLongOfBytes(4)
            val type = contentBytes.readString(4)
            // A size of 1 means a 64-bit size follows the type; a size of 0 means the box runs to
            // contentEnd.
            if (length == 1L) {
                length = contentBytes.readLongOfBytes(8)
            }
            if (length == 0L) {
                length = (contentEnd - start).toLong()
            }
            // The length must cover at least the header just read and stay within the range; e.g.
            // a 12-byte header with length 8 is rejected.
            require(length in (contentBytes.position - start).toLong()..(contentEnd - start).toLong())
            val end = start + length.toInt()
            output.add(
                Box(
                    type = type,
                    start = start,
                    payload = contentBytes.position,
                    end = end,
                ),
            )
            // Skips the payload, so nested boxes are parsed only on request.
            contentBytes.position = end
        }
        return output
    }

    /**
     * From the first APP2 segment with an MPF marker, locate the image holding the gain map and its
     * metadata.
     */
    private fun parseGainMapImage(bytes: ByteArray): HdrImageParts? {
        // Segments of the primary JPEG; used both to find MPF and, later, the primary's Exif for
        // the Apple headroom.
        val segments = parseJpegSegments(bytes = bytes, offset = 0)
        // Only the first APP2 segment starting with MPF and a NUL is used.
        segments.find { (marker, start, end) -> marker == 0xe2 && bytes.matchesAt("MPF\u0000", start) }
            ?.let { (_, mpfStart, _) ->
                val tiff = Tiff(
                    bytes = bytes,
                    origin = mpfStart + 4,
                )
                // The TIFF header starts 4 bytes into the segment, after the MPF signature, and
                // the first directory offset sits 4 bytes after the header start.
                val offset = tiff.readInt(mpfStart + 8, 4)
                val indexIfd = tiff.readEntries(offset).find { it.tag == 0xb002 }
                    ?: return null
                // The index value must be a byte array of 16-byte records, at least two and at
                // most 256 of them.
                require(
                    indexIfd.type == 7 && indexIfd.count in 0x20..0x1000 &&
                            indexIfd.count % 16 == 0
                )
                // Record 0 is skipped and records from 1 on are tried in order; the first record
                // whose image yields metadata wins.
                for (i in 1..<indexIfd.count / 16) {
                    val data = indexIfd.data + 16 * i
                    val size = tiff.readInt(data + 4, 4)
                    // Image offsets are relative to the MPF TIFF header, so mpfStart + 4 is added
                    // back.
                    val offset = mpfStart + 4 + tiff.readInt(data + 8, 4)
                    require(offset >= 0 && size > 0 && offset <= bytes.size && size <= bytes.size - offset)
                    // The candidate must itself be a JPEG; parseJpegSegments throws otherwise, and
                    // the caller then returns null.
                    val imageSegments = parseJpegSegments(bytes, offset)
                    // An APP2 segment with the ISO 21496-1 URN takes priority over XMP.
                    val metadataSegment = imageSegments.find {
                        it.first == 0xe2 &&
                                bytes.matchesAt("urn:iso:std:iso:ts:21496:-1\u0000", it.second)
                    }
                    val metadata = when {
                        metadataSegment != null -> {
                            // Skips the 28-byte signature, 27 characters plus its NUL terminator.
                            val metadataBytes = bytes.copyOfRange(
                                metadataSegment.second + 28,
                                metadataSegment.third,
                            )
                            HdrGainMetadata.parse(
                                version = 0,
                                bytes = metadataBytes,
                            )
                        }

                        else -> {
                            // Without an XMP APP1 segment this record is skipped and the next one
                            // tried.
                            val xmpSegment = imageSegments.find { (marker, start, _) ->
                                marker == 0xe1 && bytes.matchesAt(
                                    "http://ns.adobe.com/xap/1.0/\u0000",
                                    start,
                                )
                            } ?: continue
                            // Skips the 29-byte XMP signature, 28 characters plus NUL.
                            val metadataBytes =
                                bytes.copyOfRange(xmpSegment.second + 29, xmpSegment.third)
                                    .toString(Charsets.UTF_8)
                            when {
                                // Without the hdr-gain-map namespace the Adobe reading is skipped
                                // and the Apple check below is tried.
                                !metadataBytes.contains("http://ns.adobe.com/hdr-gain-map/1.0/") ->
                                    null

                                // Ignore internal entities permitted by XML.
                                metadataBytes.contains("<!DOCTYPE") || metadataBytes.contains("<!ENTITY") ->
                                    null

                                // A base rendition marked HDR (any value other than false or 0) is
                                // not handled by the Adobe branch.
                                metadataBytes.findAttribute("BaseRenditionIsHDR")
                                    ?.trim()?.lowercase() !in listOf(null, "false", "0") ->
                                    null

                                else -> HdrGainMetadata(
                                    minimum = metadataBytes.findFloatArray("GainMapMin", 0f),
                                    maximum = metadataBytes.findFloatArray("GainMapMax", 1f),
                                    gamma = metadataBytes.findFloatArray("Gamma", 1f),
                                    baseOffset = metadataBytes.findFloatArray(
                                        "OffsetSDR",
                                        1f / 64f,
                                    ),
                                    alternateOffset = metadataBytes.findFloatArray(
                                        "OffsetHDR",
                                        1f / 64f,
                                    ),
                                    baseHeadroom = metadataBytes.findFloatAttribute(
                                        "BaseHeadroom",
                                    )
                                        ?: metadataBytes.findFloatAttribute("HDRCapacityMin")
                                        ?: 0f,
                                    alternateHeadroom = metadataBytes.findFloatAttribute(
                                        "AlternateHeadroom",
                                    )
                                        ?: metadataBytes.findFloatAttribute("HDRCapacityMax")
                                        ?: 1f,
                                    appleHeadroom = null,
                                )
                            } ?: if (metadataBytes.contains("http://ns.apple.com/HDRGainMap/1.0/") &&
                                metadataBytes.findFloatAttribute("HDRGainMapVersion")?.toInt() == 65536
                            ) {
                                // Apple gain map: headroom from the XMP, or else from the primary image's Exif
                                val headroom = metadataBytes.findFloatAttribute("HDRGainMapHeadroom")
                                    ?: segments.find { (marker, start, _) ->
                                        marker == 0xe1 && bytes.matchesAt("Exif\u0000\u0000", start)
                                    }?.let { (_, start, end) ->
                                        readExifHeadroom(ByteArray(4) + bytes.copyOfRange(start + 6, end))
                                    }
                                    ?: continue
                                // Reached only when the Adobe branch gave null; with no headroom
                                // from XMP or Exif the record is skipped.
                                HdrGainMetadata.fromHeadroom(headroom)
                            } else {
                                continue
                            }
                        }
                    }
                    // The whole input file is returned as the base, and the gain image is the
                    // exact MPF-described byte range.
                    return HdrImageParts(
                        base = bytes,
                        gain = bytes.copyOfRange(offset, offset + size),
                        metadata = metadata,
                        primaryIsToneMap = false,
                    )
                }
            }
        return null
    }

    /** JPEG preamble followed by segments. */
    private fun parseJpegSegments(bytes: ByteArray, offset: Int): ArrayList<Triple<Int, Int, Int>> {
        // Reads from offset to the end of the array; a segment's end is the start of the next.
        val bytes = HdrBytes(bytes = bytes, start = offset)
        require(bytes.readLongOfBytes(2) == 0xffd8L)
        val output = ArrayList<Triple<Int, Int, Int>>()
        while (bytes.position < bytes.end) {
            require(output.size < 0x400)
            // Each marker must start with 0xff; repeated 0xff fill bytes are skipped by the loop
            // below.
            require(bytes.readLongOfBytes(1) == 0xffL)
            var marker: Int
            do {
                marker = bytes.readLongOfBytes(1).toInt()
            } while (marker == 0xff)
            // Stops at end of image or start of scan, so entropy-coded data is never parsed as
            // segments.
            if (marker == 0xd9 || marker == 0xda) {
                break
            }
            // Markers without a length field are rejected instead of being misread as sized
            // segments.
            require(marker !in 0xd0..0xd8 && marker !in listOf(1, 0))
            // The length field counts its own two bytes, so 2 is subtracted to get the payload
            // size.
            val payloadSize = bytes.readLongOfBytes(2).toInt() - 2
            val payload = bytes.position
            bytes.advance(payloadSize)
            // Each triple is (marker, payload start, payload end), all absolute offsets.
            output.add(Triple(marker, payload, bytes.position))
        }
        return output
    }

    /**
     * Out-of-range positions give false instead of throwing; bytes are compared unsigned against
     * character codes.
     */
    private fun ByteArray.matchesAt(data: String, position: Int): Boolean = position >= 0 &&
            position + data.length <= size && data.indices.all { this[position + it].toInt() and 0xff == data[it].code }

    /**
     * Null when the attribute is missing or not a number.
     */
    private fun String.findFloatAttribute(name: String): Float? =
        findAttribute(name)?.trim()?.toFloatOrNull()

    /**
     * Get the contents of the first occurrence of an attribute or tag named `name` with any namespace,
     * supporting x='y' and x="y" attributes as well as tags, but not nesting. Attributes are checked
     * first.
     */
    private fun String.findAttribute(name: String): String? =
        Regex("(?:\\w+:)?$name\\s*=\\s*[\"']([^\"']*)[\"']").find(this)?.let {
            // Example: hdrgm:GainMapMax="2.5" yields 2.5; in tag form, the lazy match stops at the
            // first closing tag of the same name.
            it.groupValues[1]
        } ?: Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?$name>", RegexOption.DOT_MATCHES_ALL)
            .find(this)?.let { it.groupValues[1] }

    /**
     * Get the contents of the first occurrence of an attribute or tag named `name` with any namespace,
     * as a float array: a single value is replicated to produce each element; a list of three `li`
     * items is produced in order; `default` fills the array when the attribute is missing.
     */
    private fun String.findFloatArray(name: String, default: Float) = findAttribute(name)?.let {
        // Pulls the text of each li element; a list of three gives per-channel values in order.
        val list = Regex("<(?:\\w+:)?li[^>]*>\\s*([^<]+)</(?:\\w+:)?li>").findAll(it)
            .map { it.groupValues[1].toFloat() }.toList()
        when (list) {
            // No li elements means a single value, replicated to all three channels; e.g. "0.5"
            // gives [0.5, 0.5, 0.5]. A non-numeric value throws.
            emptyList<Float>() -> FloatArray(3) { _ ->
                it.trim().toFloat()
            }

            else -> list.toFloatArray().also {
                // Any number of li items other than three is rejected.
                require(it.size == 3)
            }
        }
    } ?: FloatArray(3) { default }

    /**
     * Expects a 4-byte big-endian count of bytes before the TIFF header, as in a HEIF Exif item;
     * the JPEG caller prepends four zeros so the header starts at offset 4.
     */
    private fun readExifHeadroom(bytes: ByteArray): Float? {
        val exifLength = HdrBytes(bytes).readLongOfBytes(4)
        require(exifLength <= bytes.size - 4)
        val tiff = Tiff(
            bytes = bytes,
            origin = 4 + exifLength.toInt(),
        )
        // The first directory offset sits 4 bytes after the byte-order mark.
        val firstIfdOffset = tiff.readInt(4 + tiff.origin, 4)
        val ifds = tiff.readEntries(firstIfdOffset)
        // data is where the tagged entry's value is stored; that value is read as the offset of
        // the next directory.
        val exifIfdOffset = ifds.find { it.tag == 0x8769 }?.data ?: return null
        val exifIfd = tiff.readEntries(tiff.readInt(exifIfdOffset, 4))
        val makerNote = exifIfd.find { it.tag == 0x927c } ?: return null
        // Only a maker note starting with this signature is parsed; otherwise there is no
        // headroom.
        if (!bytes.matchesAt(
                "Apple iOS\u0000",
                makerNote.data,
            )
        ) {
            return null
        }
        val offset = makerNote.data
        // Works on a copy of the maker note; its byte-order mark is at offset 12, the entry count
        // at 14, and entries start at 16.
        val tiff1 = Tiff(
            bytes = bytes.copyOfRange(offset, offset + makerNote.count),
            origin = 12,
        )
        val headroom = tiff1.run {
            val count = readInt(14, 2)
            require(count <= 1024)
            // Each matching tag must be type 10 with count 1; its eight bytes hold a 32-bit
            // numerator and a 32-bit denominator, read at an offset within the copied note.
            fun readRationalTag(tag: Int): Float? {
                repeat(count) {
                    if (readInt(16 + 12 * it, 2) == tag) {
                        require(
                            readInt(18 + 12 * it, 2) == 10 &&
                                    readInt(20 + 12 * it, 4) == 1,
                        )
                        val offset = readInt(24 + 12 * it, 4)
                        var denominator = HdrBytes(bytes = tiff1.bytes, start = offset + 4).readLongOfBytes(4).toInt()
                        if (little) {
                            denominator = Integer.reverseBytes(denominator)
                        }
                        // A zero denominator is rejected rather than producing infinity or NaN.
                        require(denominator != 0)
                        val numerator = HdrBytes(bytes = tiff1.bytes, start = offset).readLongOfBytes(4).toInt()
                        return (if (little) Integer.reverseBytes(numerator) else numerator).toFloat() / denominator
                    }
                }
                return null
            }
            // Both tags are required; if either is missing, the whole lookup yields null.
            val maximumGain = readRationalTag(0x21)?.toDouble() ?: return@run null
            val gainMapMax = readRationalTag(0x30) ?: return@run null
            // Headroom is 2 raised to a piecewise linear exponent, floored at 0, so the result is
            // at least 1. Example: maximumGain 1 and gainMapMax 0.5 give 2.303 − 0.1515 = 2.1515,
            // so about 4.44. maximumGain 0.5 and gainMapMax 0.005 give 1.8 − 0.1 = 1.7, about
            // 3.25.
            2.0.pow(
                when {
                    maximumGain < 1 -> when {
                        gainMapMax <= 0.01f -> 1.8f - gainMapMax * 20
                        else -> 1.601f - gainMapMax * 0.101f
                    }

                    else -> when {
                        gainMapMax <= 0.01f -> 3f - gainMapMax * 70
                        else -> 2.303f - gainMapMax * 0.303f
                    }
                }.coerceAtLeast(0f).toDouble(),
            ).toFloat()
        }
        return headroom
    }
}
