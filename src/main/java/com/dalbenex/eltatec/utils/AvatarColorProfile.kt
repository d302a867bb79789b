/*
 * Copies an ICC color profile out of a JPEG and into a HEIF file. extractIccProfile walks the JPEG
 * marker segments, gathers the numbered ICC chunks from APP2 segments and joins them in sequence
 * order. embedIccProfile parses the HEIF box tree down to ipco and ipma, appends a "colr" property
 * and links it to each item listed in every ipma box. Both paths check the profile with
 * validateIccProfile, and all reading goes through Cursor and parseBoxes, so any malformed or
 * oversized input ends in an IllegalArgumentException from require.
 */
package com.dalbenex.eltatec.utils

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AvatarColorProfile {
    /**
     * Offsets into the parsed array: start is the size field, payload is the first byte after the
     * header, and end is exclusive. openEnded marks a box whose size field was 0.
     */
    data class Box(
        val start: Int, val payload: Int, val end: Int, val type: String, val openEnded: Boolean,
    )

    /**
     * Big-endian reader that refuses to read at or past end rather than running into the rest of
     * the array.
     */
    class Cursor(val bytes: ByteArray, var position: Int, val end: Int) {
        fun readUnsignedByte(): Int {
            require(position < end)
            return bytes[position++].toInt() and 0xff
        }

        /**
         * Kotlin evaluates the left operand first, so the first byte read becomes the high byte.
         */
        fun readUnsignedShort(): Int = (readUnsignedByte() shl 8) or readUnsignedByte()
        fun readInt32(): Int {
            val value = (readUnsignedShort().toLong() shl 16) or readUnsignedShort().toLong()
            // Values of 0x80000000 and above are rejected, so sizes and counts can be handled as
            // non-negative Ints.
            require(value <= Int.MAX_VALUE)
            return value.toInt()
        }
    }

    /** Reassembles the ICC profile stored in the APP2 segments of a JPEG. */
    fun extractIccProfile(jpeg: ByteArray): ByteArray {
        // Accepts 4 bytes up to 32 MiB, starting with the SOI marker FF D8.
        require(jpeg.size in 4..(32 * 1024 * 1024) && jpeg[0] == 0xff.toByte() && jpeg[1] == 0xd8.toByte())
        val chunks = LinkedHashMap<Int, ByteArray>()
        var chunkCount = 0
        var position = 2
        while (position < jpeg.size) {
            require(jpeg[position++].toInt() and 0xff == 0xff)
            // Extra FF fill bytes before a marker code are skipped.
            while (position < jpeg.size && jpeg[position].toInt() and 0xff == 0xff) position++
            require(position < jpeg.size)
            val marker = jpeg[position++].toInt() and 0xff
            // EOI or SOS ends the scan, so only segments before the image data are searched.
            if (marker == 0xd9 || marker == 0xda) break
            // These markers carry no length field, so they cannot be stepped over here.
            require(marker !in 0xd0..0xd8 && marker != 0x01)
            val length = Cursor(jpeg, position, jpeg.size).readUnsignedShort()
            // The length covers its own two bytes, so it must be at least 2 and fit in what
            // remains.
            require(length >= 2 && length <= jpeg.size - position)
            val payload = position + 2
            position += length
            // Skips any segment that is not APP2 or is too short to hold the tag, sequence number
            // and chunk count.
            if (marker != 0xe2 || position - payload < ICC_TAG.size + 2 ||
                !jpeg.copyOfRange(payload, payload + ICC_TAG.size).contentEquals(ICC_TAG)
            ) continue
            val sequence = jpeg[payload + ICC_TAG.size].toInt() and 0xff
            val total = jpeg[payload + ICC_TAG.size + 1].toInt() and 0xff
            // Sequence numbers are 1-based and every chunk must report the same total. For
            // example, chunks 1/3 and then 2/4 fail this check.
            require(total > 0 && sequence in 1..total && (chunkCount == 0 || chunkCount == total))
            chunkCount = total
            // A repeated sequence number is rejected instead of replacing the earlier chunk.
            require(chunks.put(sequence, jpeg.copyOfRange(payload + ICC_TAG.size + 2, position)) == null)
            require(chunks.values.sumOf { it.size } <= 1024 * 1024)
        }
        // Every chunk from 1 to the total must be present. For example, seeing only chunks 1 and 3
        // of 3 fails here.
        require(chunkCount > 0 && chunks.size == chunkCount)
        val profile = ByteArrayOutputStream()
        for (sequence in 1..chunkCount) profile.write(requireNotNull(chunks[sequence]))
        return profile.toByteArray().also(::validateIccProfile)
    }

    /**
     * Adds the profile as a "colr" property of a HEIF file and associates it with every item.
     * The original meta box is turned into a free box and the rebuilt one is appended.
     */
    fun embedIccProfile(heic: ByteArray, iccProfile: ByteArray): ByteArray {
        validateIccProfile(iccProfile)
        require(heic.size in 8..(32 * 1024 * 1024))
        val boxes = parseBoxes(0, heic.size, heic)
        require(boxes.any { it.type == "ftyp" })
        require(boxes.any { it.type == "mdat" })
        val meta = boxes.single { it.type == "meta" }
        // The meta payload starts with a four-byte FullBox header, and its version byte must be 0.
        require(meta.end - meta.payload >= 4 && heic[meta.payload] == 0.toByte())
        val metaBoxes = parseBoxes(meta.payload + 4, meta.end, heic)
        val iprp = metaBoxes.single { it.type == "iprp" }
        val iprpBoxes = parseBoxes(iprp.payload, iprp.end, heic)
        val ipco = iprpBoxes.single { it.type == "ipco" }
        val existingProperties = parseBoxes(ipco.payload, ipco.end, heic)
        // Fails if a profile-carrying colr property is already present, so running this twice on
        // the same file throws.
        require(
            existingProperties.size < 32_767 &&
                existingProperties.none { box ->
                    box.type == "colr" && box.end - box.payload >= 4 &&
                        heic.decodeToString(box.payload, box.payload + 4) in setOf("prof", "rICC")
                },
        )
        // ipma property indexes are 1-based, so with 3 existing properties the new colr gets index
        // 4.
        val colorPropertyIndex = existingProperties.size + 1
        val updatedIpco = makeBox(
            type = "ipco",
            payload = heic.copyOfRange(ipco.payload, ipco.end) +
                makeBox("colr", "prof".encodeToByteArray() + iccProfile),
        )
        val ipmaBoxes = iprpBoxes.filter { it.type == "ipma" }
        require(ipmaBoxes.isNotEmpty())
        val updatedIprp = makeBox(
            type = "iprp",
            payload = iprpBoxes.map { box ->
                when {
                    box == ipco -> updatedIpco
                    box in ipmaBoxes -> {
                        val reader = Cursor(heic, box.payload, box.end)
                        val version = reader.readUnsignedByte()
                        require(version in 0..1)
                        val flags = (reader.readUnsignedByte() shl 16) or
                            (reader.readUnsignedByte() shl 8) or
                            reader.readUnsignedByte()
                        require(flags and 1.inv() == 0)
                        val largeIndexes = flags and 1 != 0
                        // Small indexes have only 7 bits. If 127 properties already exist, the new
                        // index 128 forces every entry to 16-bit indexes.
                        val writeLargeIndexes = largeIndexes || colorPropertyIndex > 0x7f
                        val itemCount = reader.readInt32()
                        require(itemCount in 1..4096)
                        ByteArrayOutputStream().apply {
                            write(version)
                            write(byteArrayOf(0, 0, (if (writeLargeIndexes) 1 else 0).toByte()))
                            writeBigEndianInt(itemCount, this)
                            repeat(itemCount) {
                                if (version == 0) {
                                    val itemId = reader.readUnsignedShort()
                                    write(itemId ushr 8)
                                    write(itemId and 0xff)
                                } else {
                                    writeBigEndianInt(reader.readInt32(), this)
                                }
                                val propertyCount = reader.readUnsignedByte()
                                // Each item gains one property, so the new count must still fit in
                                // a byte.
                                require(propertyCount < 255)
                                write(propertyCount + 1)
                                repeat(propertyCount) {
                                    val rawIndex = if (largeIndexes) {
                                        reader.readUnsignedShort()
                                    } else {
                                        reader.readUnsignedByte()
                                    }
                                    // The top bit of each index is the essential flag. When
                                    // indexes are widened, it moves from bit 7 to bit 15.
                                    val essential = (rawIndex and if (largeIndexes) 0x8000 else 0x80) != 0
                                    val plainIndex = rawIndex and if (largeIndexes) 0x7fff else 0x7f
                                    require(plainIndex < colorPropertyIndex)
                                    val index = if (essential) {
                                        (if (writeLargeIndexes) 0x8000 else 0x80) or plainIndex
                                    } else {
                                        plainIndex
                                    }
                                    if (writeLargeIndexes) {
                                        write(index ushr 8)
                                        write(index and 0xff)
                                    } else {
                                        write(index)
                                    }
                                }
                                // The colr association is written with the essential bit clear.
                                if (writeLargeIndexes) {
                                    write(colorPropertyIndex ushr 8)
                                    write(colorPropertyIndex and 0xff)
                                } else {
                                    write(colorPropertyIndex)
                                }
                            }
                            // Any bytes left over after the last item mean the layout was not
                            // understood.
                            require(reader.position == box.end)
                        }.toByteArray().let { makeBox("ipma", it) }
                    }
                    else -> heic.copyOfRange(box.start, box.end)
                }
            }.reduce { left, right -> left + right },
        )
        val updatedMeta = makeBox(
            type = "meta",
            payload = heic.copyOfRange(meta.payload, meta.payload + 4) +
                metaBoxes.map { box -> if (box == iprp) updatedIprp else heic.copyOfRange(box.start, box.end) }
                    .reduce { left, right -> left + right },
        )
        // Renaming the old meta to free leaves every existing byte at its offset, so offsets into
        // the file still point at the same data. The rebuilt meta goes after everything else.
        val shiftedHeic = heic.copyOf().also { copy ->
            "free".encodeToByteArray().copyInto(copy, meta.start + 4)
            // A size of 0 means the box runs to end of file, which would now swallow the appended
            // meta, so its measured size is written out.
            boxes.filter { it.openEnded }.forEach { box ->
                ByteBuffer.wrap(copy, box.start, 4).order(ByteOrder.BIG_ENDIAN).putInt(box.end - box.start)
            }
        }
        return (shiftedHeic + updatedMeta).also { require(it.size <= 32 * 1024 * 1024) }
    }

    /** Parses the ISO BMFF boxes laid out between [start] and [end]. */
    fun parseBoxes(start: Int, end: Int, bytes: ByteArray): List<Box> = buildList {
        var position = start
        while (position < end) {
            // Here size is the list's own size, which caps parsing at 32,768 boxes.
            require(size < 32_768)
            val cursor = Cursor(bytes, position, end)
            var size = cursor.readInt32().toLong()
            require(end - cursor.position >= 4)
            val type = bytes.decodeToString(cursor.position, cursor.position + 4)
            cursor.position += 4
            val openEnded = size == 0L
            if (size == 1L) {
                // 64-bit sizes are accepted only when the high word is zero.
                require(cursor.readInt32() == 0)
                size = cursor.readInt32().toLong()
            }
            // An open-ended box stretches to the end of the range.
            if (openEnded) size = (end - position).toLong()
            // The size must at least cover the header just read and must not pass the range end.
            require(size >= cursor.position - position && size <= (end - position).toLong())
            val boxEnd = position + size.toInt()
            add(Box(position, cursor.position, boxEnd, type, openEnded))
            position = boxEnd
        }
    }

    /**
     * Always writes a compact 32-bit size that counts the 8 header bytes.
     */
    fun makeBox(type: String, payload: ByteArray): ByteArray =
        ByteArrayOutputStream().apply {
            writeBigEndianInt(8 + payload.size, this)
            write(type.encodeToByteArray())
            write(payload)
        }.toByteArray()

    fun writeBigEndianInt(value: Int, stream: ByteArrayOutputStream) {
        stream.write(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array())
    }

    /**
     * Checks the length range 128 bytes to 1 MiB, checks that the header's first four bytes equal
     * the profile length, and requires the "acsp" signature at offset 36 and the RGB color space
     * at offset 16.
     */
    fun validateIccProfile(profile: ByteArray) {
        require(profile.size in 128..<1_048_577)
        val headerCursor = Cursor(profile, 0, profile.size)
        require(headerCursor.readInt32() == profile.size)
        require(profile.decodeToString(36, 40) == "acsp")
        require(profile.decodeToString(16, 20) == "RGB ")
    }

    /**
     * The 12-byte identifier, including its trailing NUL, that starts an ICC chunk in APP2.
     */
    private val ICC_TAG = "ICC_PROFILE\u0000".encodeToByteArray()
}
