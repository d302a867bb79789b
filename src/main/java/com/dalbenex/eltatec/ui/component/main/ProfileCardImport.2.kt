package com.dalbenex.eltatec.ui.component.main

import android.graphics.Bitmap
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.InvertedLuminanceSource
import com.google.zxing.LuminanceSource
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until ML Kit finishes and yields the raw values of detected Code 128 barcodes. A failed
 * scan or a thrown exception yields an empty list instead of an error.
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
                        // The scanner is closed on every completion, successful or not, so each
                        // call releases the client it created.
                        scanner.close()
                        // After cancellation the result is dropped, because a cancelled
                        // continuation must not be resumed.
                        if (continuation.isActive) {
                            val result = if (task.isSuccessful) {
                                // Barcodes without a raw value are skipped.
                                task.result.mapNotNull { it.rawValue }
                            } else {
                                emptyList()
                            }
                            continuation.resume(result)
                        }
                    }
                })
        } catch (e: Exception) {
            // If fromBitmap or process throws, the listener is never attached, so the scanner is
            // closed and the coroutine resumed here.
            scanner.close()
            if (continuation.isActive) {
                continuation.resume(emptyList())
            }
        }
    }
}

/**
 * A ReaderException, including finding nothing, gives an empty list.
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
    // The inverted pass finds light-on-dark codes.
    values += decodeBarcodes(hints, InvertedLuminanceSource(source))
    // Only images at least 160 pixels in both dimensions get the crop passes. Smaller images get
    // just the two full-image passes.
    if (source.width >= BITMAP_SCAN_DIMENSION && source.height >= BITMAP_SCAN_DIMENSION) {
        val cropWidth = source.width / 2
        val cropHeight = source.height / 2
        for (y in 0..2) {
            for (x in 0..2) {
                // Offsets step through half of the leftover space. For width 400, crops are 200
                // wide at x 0, 100 and 200, so neighbours overlap by half and the last crop ends
                // at the right edge.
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
    // Duplicates are kept: a code found in several passes appears once for each pass.
    return values
}

private const val BITMAP_SCAN_DIMENSION = 160
