/*
 * Imports a profile card from an image URI. It decodes the bitmap off the main thread, collects
 * Code 128 values from ML Kit and from ZXing (over the original and a 90° rotated copy), and
 * reduces them to a single positive numeric user id. It then sends a contact search and waits for
 * the matching response. ProfileCardImport exposes Compose state that moves from idle through
 * reading and finding to found or failed. The owner must feed search responses into
 * handleSearchResponse; attemptId, bumped by cancel(), makes stale coroutines drop their results.
 */
package com.dalbenex.eltatec.ui.component.main

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import androidx.annotation.StringRes
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.User
import com.dalbenex.eltatec.data.model.websocket.SearchContactListResponse
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class ProfileCardImport(
    private val scope: CoroutineScope,
) {
    /**
     * The running import coroutine; a matching search response cancels it, which also ends the
     * timeout delay.
     */
    internal var job: Job? = null
    /**
     * Generation counter: each coroutine captures it at launch and writes results only while it is
     * unchanged.
     */
    private var attemptId: Long = 0
    /**
     * User id whose search response is awaited; null once fail, cancel or a matching response
     * clears it.
     */
    private var pendingId: Int? = null
    private var active = false
    /**
     * Set in this class to "idle", "reading", "finding", "found" or "failed".
     */
    var phase: String by mutableStateOf("idle")
        private set
    var image: Bitmap? by mutableStateOf(null)
        private set
    var person: User? by mutableStateOf(null)
        private set
    /**
     * String resource shown while phase is "failed".
     */
    var error: Int? by mutableStateOf(null)
        private set
    // Set once the found haptic has played for this import.
    var hapticPlayed = false

    /**
     * Built fresh from the current state on every read.
     */
    val snapshot: CardImportSnapshot
        get() = CardImportSnapshot(phase, person, error)

    fun importCard(
        context: Context,
        uri: Uri,
        connected: () -> Boolean,
        currentSelection: () -> Boolean,
        send: (String) -> Boolean,
    ) {
        // Resets all state and bumps attemptId before launching, so any earlier import can no
        // longer write results.
        cancel()
        phase = "reading"
        val expectedAttemptId = attemptId
        job = scope.launch {
            try {
                val bitmap = withContext(Dispatchers.IO) {
                    ImageDecoder.decodeBitmap(ImageDecoder.createSource(context.contentResolver, uri)) { decoder, _, _ ->
                        // software bitmap, so its pixels can be read
                        decoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                    }
                }
                // cancel() bumps attemptId, so a decode that finishes after a newer selection or
                // reset is dropped.
                if (attemptId != expectedAttemptId || !currentSelection()) return@launch
                image = bitmap
                // ML Kit pass; a failed or throwing scan yields an empty list rather than an
                // error.
                val imageValues = detectProfileCardBarcodes(bitmap)
                val id = withContext(Dispatchers.Default) {
                    ensureActive()
                    // One Int per pixel, so a very large image can throw OutOfMemoryError, which
                    // the catch below reports.
                    val pixels = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    val width = bitmap.width
                    val height = bitmap.height
                    val hints = mapOf(
                        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.CODE_128),
                        DecodeHintType.TRY_HARDER to true,
                    )
                    // copy of the pixels rotated 90° clockwise
                    val rotated = IntArray(pixels.size)
                    for (y in 0 until height) {
                        for (x in 0 until width) {
                            // Pixel (x, y) moves to row x, column height-1-y of an image that is
                            // height pixels wide; with width 3 and height 2, (0,0) lands at index
                            // 1, the top-right.
                            rotated[x * height + height - 1 - y] = pixels[y * width + x]
                        }
                    }
                    val source = RGBLuminanceSource(width, height, pixels)
                    val rotatedSource = RGBLuminanceSource(height, width, rotated)
                    // Duplicates between the ML Kit and ZXing lists do not matter, since ids end
                    // up in a set.
                    val candidates = imageValues +
                        (decodeBarcodesWithCrops(hints, source) + decodeBarcodesWithCrops(hints, rotatedSource)).distinct()
                    // Keeps only all-digit values that fit in an Int and are above zero: "00042"
                    // gives 42, while "0", "12a" and values over Int.MAX_VALUE are dropped.
                    val ids = candidates
                        .filter { value -> value.isNotEmpty() && value.all { it in '0'..'9' } }
                        .mapNotNull { value -> value.toIntOrNull()?.takeIf { it > 0 } }
                        .toSet()
                    // Two different ids fail as ambiguous; none at all fails as missing.
                    if (ids.size > 1) throw CardImportFailure(R.string.profile_recommend_card_multiple_codes)
                    ids.firstOrNull() ?: throw CardImportFailure(R.string.profile_recommend_card_no_code)
                }
                // Checked again because the scan may outlast a newer selection or a reset.
                if (attemptId != expectedAttemptId || !currentSelection()) return@launch
                if (!connected()) throw CardImportFailure(R.string.chat_reconnecting)
                // On a failed send, requestUser has already called fail.
                if (!requestUser(id, send)) return@launch
                // Timeout: if no matching response arrives within the wait, the import fails. A
                // matching response cancels this job, so the delay throws CancellationException
                // instead.
                delay(CARD_IMPORT_SEARCH_TIMEOUT_MS)
                if (attemptId == expectedAttemptId && phase == "finding") fail(R.string.profile_recommend_card_detail_request_failed)
            } catch (error: CancellationException) {
                // Rethrown so a cancel from cancel() or a matching search response is not reported
                // as a failure.
                throw error
            } catch (_: OutOfMemoryError) {
                if (attemptId == expectedAttemptId) fail(R.string.profile_recommend_card_image_too_large)
            } catch (error: Exception) {
                // Exceptions other than CardImportFailure get the same message as running out of
                // memory.
                if (attemptId == expectedAttemptId) fail((error as? CardImportFailure)?.resource ?: R.string.profile_recommend_card_image_too_large)
            }
        }
    }

    /**
     * pendingId is set before sending so the reply can be matched; for id 42 the request is
     * "user:42".
     */
    fun requestUser(userId: Int, send: (String) -> Boolean): Boolean {
        pendingId = userId
        phase = "finding"
        if (!send("${CHAT_CONTACT_SEARCH_CODE_PREFIX}:$userId")) {
            fail(R.string.chat_reconnecting)
            return false
        }
        return true
    }

    /**
     * Ignores responses unless an id is pending, phase is "finding" and the response code echoes
     * the request code.
     */
    fun handleSearchResponse(response: SearchContactListResponse, fallbackUserId: Int, selfCode: String) {
        val expectedUserId = pendingId ?: return
        if (phase != "finding" || response.code != "${CHAT_CONTACT_SEARCH_CODE_PREFIX}:$expectedUserId") return
        job?.cancel()
        pendingId = null
        val targetId = expectedUserId
        val targetUser = response.users.firstOrNull { it.id == targetId }
        // A user whose id equals a positive fallbackUserId, or whose userCode equals a non-blank
        // selfCode, fails as not_member instead of being shown.
        if (targetUser == null) fail(R.string.profile_recommend_card_not_found) else if ((fallbackUserId > 0 && targetUser.id == fallbackUserId) || (selfCode.isNotBlank() && targetUser.userCode == selfCode)) fail(R.string.profile_recommend_card_not_member) else {
            person = targetUser
            phase = "found"
        }
    }

    /**
     * Full reset; it works the same with no job running.
     */
    fun cancel() {
        attemptId += 1
        active = false
        job?.cancel()
        job = null
        pendingId = null
        image = null
        person = null
        error = null
        hapticPlayed = false
        phase = "idle"
    }

    /**
     * Leaves image and person untouched; only pendingId, error and phase change.
     */
    fun fail(@StringRes res: Int) {
        pendingId = null
        error = res
        phase = "failed"
    }
}

internal const val CARD_IMPORT_SEARCH_TIMEOUT_MS = 15_000L

/**
 * Search requests are sent as "<prefix>:<id>", and responses must carry the same code.
 */
internal const val CHAT_CONTACT_SEARCH_CODE_PREFIX = "user"

/**
 * Wraps the ML Kit task in a suspend call. The scanner is closed on both the success and the
 * exception path, and resume happens only while the continuation is still active.
 */
suspend fun detectProfileCardBarcodes(bitmap: Bitmap): List<String> {
    return suspendCancellableCoroutine { continuation ->
        val options = BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_CODE_128)
            .build()
        val scanner = BarcodeScanning.getClient(options)
        try {
            val image = InputImage.fromBitmap(bitmap, 0)
            scanner.process(image)
                .addOnCompleteListener(object : OnCompleteListener<List<Barcode>> {
                    override fun onComplete(task: Task<List<Barcode>>) {
                        scanner.close()
                        if (continuation.isActive) {
                            val result = if (task.isSuccessful) {
                                task.result.mapNotNull { it.rawValue }
                            } else {
                                emptyList()
                            }
                            continuation.resume(result)
                        }
                    }
                })
        } catch (e: Exception) {
            scanner.close()
            if (continuation.isActive) {
                continuation.resume(emptyList())
            }
        }
    }
}

/**
 * Runs one ZXing multi-barcode pass. ReaderException, meaning nothing was found, gives an empty
 * list; any other exception propagates.
 */
fun decodeBarcodes(hints: Map<DecodeHintType, Any>, source: LuminanceSource): List<String> {
    return try {
        val reader = GenericMultipleBarcodeReader(MultiFormatReader())
        val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
        reader.decodeMultiple(binaryBitmap, hints).map { it.text }
    } catch (e: ReaderException) {
        emptyList()
    }
}

/**
 * Scans the whole image and its inversion, then, for large enough images,
 * a 3x3 grid of overlapping half-size crops (each also inverted).
 */
fun decodeBarcodesWithCrops(
    hints: Map<DecodeHintType, Any>,
    source: RGBLuminanceSource
): List<String> {
    val values = mutableListOf<String>()
    values += decodeBarcodes(hints, source)
    values += decodeBarcodes(hints, InvertedLuminanceSource(source))
    // For a 400-pixel-wide source, crops are 200 wide at x offsets 0, 100 and 200, each
    // overlapping the next by half.
    if (source.width >= BITMAP_SCAN_DIMENSION && source.height >= BITMAP_SCAN_DIMENSION) {
        val cropWidth = source.width / 2
        val cropHeight = source.height / 2
        for (y in 0..2) {
            for (x in 0..2) {
                val crop = source.crop(
                    (source.width - cropWidth) * x / 2,
                    (source.height - cropHeight) * y / 2,
                    cropWidth,
                    cropHeight
                )
                values += decodeBarcodes(hints, crop)
                values += decodeBarcodes(hints, InvertedLuminanceSource(crop))
            }
        }
    }
    return values
}

/**
 * Minimum width and height, in pixels, before the crop grid is scanned.
 */
private const val BITMAP_SCAN_DIMENSION = 160
