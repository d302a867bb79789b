/*
 * Wraps one of four deferred jobs behind a zero-argument function. The job is chosen by kind and
 * applied to target, which each branch casts to the type it needs, so a mismatched target fails
 * with a cast exception. Kind 0 walks the HEIF item location box and gathers the bytes of selected
 * items. Kind 1 plays a sound on an activity, and kind 2 dismisses a dialog. Every other kind
 * peeks the decoder's source to read its image type and EXIF orientation, leaving the source
 * unread for later decoding.
 */
package com.dalbenex.eltatec.utils

import android.app.Dialog
import android.graphics.BitmapFactory

import androidx.activity.ComponentActivity
import androidx.exifinterface.media.ExifInterface

import com.dalbenex.eltatec.ui.component.theme.playSound

import java.io.ByteArrayOutputStream
import java.io.FilterInputStream

import okio.Buffer
import okio.ForwardingSource
import okio.buffer

/**
 * Implementing Function0 lets an instance be passed wherever a () -> Any? lambda is expected, with
 * kind picking the branch only when it is invoked.
 */
class DeferredAction(
    val target: Any,
    val kind: Int,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (kind) {
            0 -> {
                // Collects the bytes of the "tmap", "mime" and "Exif" items listed in the HEIF "iloc" box, keyed by item id.
                val heif = target as HdrImageContainer.Heif
                val boxes = heif.boxes
                val data = heif.bytes
                val iloc = boxes.single { it.type == "iloc" }
                val reader = HdrBytes(data, iloc.payload, iloc.end)
                // The box header is one version byte followed by three flag bytes; only versions 0
                // to 2 are accepted, and the flags are skipped unread.
                val version = reader.readLongOfBytes(1).toInt()
                require(version in 0..2)
                reader.advance(3)
                val sizes = reader.readLongOfBytes(1).toInt()
                val baseSizes = reader.readLongOfBytes(1).toInt()
                // Each size byte packs two field widths in bytes, high nibble first; for a first
                // byte of 0x44, offsets and lengths are each read as 4 bytes.
                val offsetSize = sizes ushr 4
                val lengthSize = sizes and 0xf
                val baseOffsetSize = baseSizes ushr 4
                // Version 0 has no extent index, so its width is 0 and the low nibble is ignored.
                val indexSize = if (version > 0) baseSizes and 0xf else 0
                // Item ids and the item count widen from 2 to 4 bytes in version 2; a count above
                // 4096 is rejected before any per-item work.
                val itemCount = reader.readLongOfBytes(if (version < 2) 2 else 4)
                require(itemCount <= 4096L)
                // Only items of type tmap, mime or Exif are kept; all other items are parsed just
                // to move the reader past them.
                val wantedIds =
                    heif.itemTypeById.filterValues { it == "tmap" || it == "mime" || it == "Exif" }.keys
                var total = 0L
                buildMap<Long, ByteArray> {
                    repeat(itemCount.toInt()) {
                        val itemId = reader.readLongOfBytes(if (version < 2) 2 else 4)
                        // The construction method sits in the low 4 bits of a 16-bit field: 0
                        // means offsets into the whole file, and 1 means offsets inside the idat
                        // box payload. Version 0 always uses 0.
                        val constructionMethod =
                            if (version > 0) reader.readLongOfBytes(2).toInt() and 0xf else 0
                        val dataReferenceIndex = reader.readLongOfBytes(2)
                        val baseOffset = reader.readLongOfBytes(baseOffsetSize)
                        val extentCount = reader.readLongOfBytes(2).toInt()
                        require(extentCount <= 1024)
                        val stream = ByteArrayOutputStream()
                        // Every extent is read even for unwanted items, because skipping them
                        // would misalign the reader for the next item.
                        repeat(extentCount) {
                            reader.readLongOfBytes(indexSize)
                            val extentOffset = reader.readLongOfBytes(offsetSize)
                            val extentLength = reader.readLongOfBytes(lengthSize)
                            if (itemId in wantedIds) {
                                // Wanted items must live in this file and use method 0 or 1;
                                // anything else throws IllegalArgumentException, which aborts the
                                // whole map.
                                require(dataReferenceIndex == 0L && constructionMethod in 0..1)
                                val start =
                                    if (constructionMethod == 1) boxes.single { it.type == "idat" }.payload else 0
                                val limit =
                                    (if (constructionMethod == 1) boxes.single { it.type == "idat" }.end else data.size)
                                        .toLong()
                                // Checks subtract from limit so that large 64-bit fields cannot
                                // overflow a sum. Example: limit 1000, base 100 and offset 200
                                // give position 300, and a length of up to 700 passes.
                                require(baseOffset <= limit && extentOffset <= limit - baseOffset)
                                val position = start + baseOffset + extentOffset
                                require(position <= limit && extentLength <= limit - position)
                                // Each item is capped at 1 MiB of concatenated extents, and all
                                // wanted items together at 4 MiB.
                                require(extentLength <= 1048576 - stream.size())
                                total += extentLength
                                require(total <= 4194304L)
                                // Extents are appended in order, so an item split across several
                                // extents comes out as one contiguous array.
                                stream.write(data, position.toInt(), extentLength.toInt())
                            }
                        }
                        // A wanted item with zero extents still gets an entry, mapped to an empty
                        // array.
                        if (itemId in wantedIds) {
                            put(itemId, stream.toByteArray())
                        }
                    }
                }
            }
            1 -> {
                playSound(target as ComponentActivity, "squeeze-toy.m4a")
                // Returns Unit explicitly so this branch yields a value like the others.
                Unit
            }
            2 -> (target as Dialog).dismiss()
            else -> {
                val bufferedSource = (target as ColorPreservingExifDecoder).sourceResult.source.source()
                var exception: Exception? = null
                // With inJustDecodeBounds set, decodeStream fills only the size and outMimeType
                // fields and allocates no pixels.
                val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // BitmapFactory swallows stream errors, so they are captured here and rethrown afterwards.
                object : ForwardingSource(bufferedSource.peek()) {
                    override fun read(sink: Buffer, byteCount: Long): Long =
                        try {
                            super.read(sink, byteCount)
                        } catch (e: Exception) {
                            exception = e
                            throw e
                        }
                }.buffer().use {
                    BitmapFactory.decodeStream(it.inputStream(), null, bounds)
                }
                exception?.let { throw it }
                // Only these formats are read for EXIF; any other type, or a null outMimeType,
                // returns null.
                if (
                    bounds.outMimeType in
                        listOf(
                            "image/jpeg",
                            "image/webp",
                            "image/heic",
                            "image/heif",
                        )
                ) {
                    // A second, independent peek starts again from the first byte, because the
                    // bounds pass has already advanced its own peek.
                    object : FilterInputStream(bufferedSource.peek().inputStream()) {}.use {
                        ExifInterface(it)
                    }.let {
                        // A missing tag reads as normal orientation. Values 2, 4, 5 and 7 are the
                        // EXIF orientations that include a mirror, while rotationDegrees gives the
                        // turn.
                        val orientation = it.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                        ExifBitmapOrientation(
                            flipped = orientation == 2 ||
                                orientation == 7 ||
                                orientation == 4 ||
                                orientation == 5,
                            degrees = it.rotationDegrees,
                        )
                    }.takeIf { it.flipped || it.degrees != 0 }
                } else null
            }
        }
}
