// Stand-in for ML Kit's barcode scanner, whose detector runs natively inside Google Play services
// and cannot run on the JVM under Robolectric: ML Kit's barcode classes are instrumented
// (robolectric.properties), and BarcodeScanning.getClient hands out a scanner that decodes the
// input image's pixels with ZXing (a served JVM barcode library), in the formats the options ask for.
package com.dalbenex.eltatec.stub.mlkit

import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(BarcodeScanning::class, isInAndroidSdk = false)
class ShadowBarcodeScanning {
    companion object {
        /** ML Kit's format bits and the same formats in ZXing. */
        private val formats = mapOf(
            Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_39 to BarcodeFormat.CODE_39,
            Barcode.FORMAT_CODE_93 to BarcodeFormat.CODE_93, Barcode.FORMAT_CODABAR to BarcodeFormat.CODABAR,
            Barcode.FORMAT_DATA_MATRIX to BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_EAN_13 to BarcodeFormat.EAN_13,
            Barcode.FORMAT_EAN_8 to BarcodeFormat.EAN_8, Barcode.FORMAT_ITF to BarcodeFormat.ITF,
            Barcode.FORMAT_QR_CODE to BarcodeFormat.QR_CODE, Barcode.FORMAT_UPC_A to BarcodeFormat.UPC_A,
            Barcode.FORMAT_UPC_E to BarcodeFormat.UPC_E, Barcode.FORMAT_PDF417 to BarcodeFormat.PDF_417,
            Barcode.FORMAT_AZTEC to BarcodeFormat.AZTEC,
        )

        @JvmStatic @Implementation
        fun getClient(options: BarcodeScannerOptions): BarcodeScanner = proxy(BarcodeScanner::class.java) { name, args ->
            when (name) {
                "process" -> Tasks.forResult(decode(args[0] as InputImage, options.zza()))
                "close" -> null
                else -> throw UnsupportedOperationException(name)
            }
        }

        private fun decode(image: InputImage, wanted: Int): List<Barcode> {
            // An image with no bitmap behind it gives an empty list in this stub, unlike ML Kit,
            // which also decodes byte-buffer and media images.
            val bitmap = image.bitmapInternal ?: return emptyList()
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            // No bits (FORMAT_ALL_FORMATS) means every format.
            val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to formats.filterKeys { wanted == 0 || it and wanted != 0 }.values.toList())
            val results = try {
                GenericMultipleBarcodeReader(MultiFormatReader())
                    .decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels))), hints)
            } catch (_: NotFoundException) {
                emptyArray()
            }
            return results.map { result ->
                val format = formats.entries.first { it.value == result.barcodeFormat }.key
                // This stub answers TYPE_TEXT for every barcode and null for its bounding box,
                // corner points and parsed details, unlike ML Kit, which classifies values such as
                // URLs and reports where each code lies in the image.
                Barcode(proxy(BarcodeSource::class.java) { name, _ ->
                    when (name) {
                        "getRawValue", "getDisplayValue" -> result.text
                        "getRawBytes" -> result.rawBytes
                        "getFormat" -> format
                        "getValueType" -> Barcode.TYPE_TEXT
                        else -> null
                    }
                })
            }
        }

        private fun <T> proxy(type: Class<T>, answer: (String, Array<Any?>) -> Any?): T =
            type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args -> answer(method.name, args ?: emptyArray()) })
    }
}
