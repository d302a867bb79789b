/*
 * Caps a photo's HDR boost for display as a Coil transformation. It reads the source gain map's
 * ratios, epsilons and display thresholds, then derives one exponent in 0..1 from both the display
 * thresholds and each channel's maximum ratio. It raises ratioMin and ratioMax to that exponent
 * with raiseToPower and keeps gamma and epsilons. The new gain map goes on a software copy of the
 * input, or is dropped when the exponent is zero. Cancellation is checked before the copy and
 * after the gain map is attached, and the copy is recycled if anything throws after it exists.
 */
package com.dalbenex.eltatec.utils

import android.graphics.Bitmap
import android.graphics.Gainmap
import android.os.Build
import androidx.annotation.RequiresApi
import coil.size.Size
import coil.transform.Transformation
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlin.math.ln
import kotlin.math.max

/**
 * Rescales a bitmap's gain map so that it asks for no more than a nominal 2x HDR display headroom.
 */
@RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
object HdrDisplayTransformation : Transformation {
    /**
     * The key is the same for every input, so it must change whenever the 2x budget or the math
     * below changes.
     */
    override val cacheKey = "photo-hdr-headroom-2.0-v1"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        // Bitmaps without a gain map are returned as is, with no copy.
        if (!input.hasGainmap()) return input
        val source = requireNotNull(input.gainmap)
        val sourceMin = source.minDisplayRatioForHdrTransition
        val sourceFull = source.displayRatioForFullHdr
        val ratioMax = source.ratioMax
        val sdrEpsilon = source.epsilonSdr
        val hdrEpsilon = source.epsilonHdr
        require(
            sourceMin.isFinite() && sourceFull.isFinite() &&
                sourceMin >= 1f && sourceFull >= sourceMin,
        )
        // Budgets a nominal 2x HDR headroom and scales every channel uniformly.
        val nominalDisplayRatio = 2f
        require(nominalDisplayRatio.isFinite())
        require(ratioMax.size == 3 && sdrEpsilon.size == 3 && hdrEpsilon.size == 3)

        // The weight is the fraction of the log range from transition to full HDR that 2x reaches.
        // For example, sourceMin 1 and sourceFull 4 give ln(2)/ln(4) = 0.5.
        var weight =
            if (sourceMin >= nominalDisplayRatio) {
                0.0
            } else if (sourceFull <= nominalDisplayRatio) {
                1.0
            } else {
                ln((nominalDisplayRatio / sourceMin).toDouble()) /
                    ln((sourceFull / sourceMin).toDouble())
            }
        for (channel in ratioMax.indices) {
            require(
                ratioMax[channel].isFinite() && ratioMax[channel] > 0f &&
                    sdrEpsilon[channel].isFinite() && sdrEpsilon[channel] >= 0f &&
                    hdrEpsilon[channel].isFinite() && hdrEpsilon[channel] >= 0f,
            )
            // Channels with ratioMax at or below 1 add no boost and are skipped, which also keeps
            // ln(ratioMax) from being zero or negative below.
            if (ratioMax[channel] > 1f) {
                // For example, ratioMax 8 with zero epsilons gives ratio 2 and weight ln(2)/ln(8)
                // = 1/3, and 8^(1/3) = 2.
                val channelHdrRatio = (nominalDisplayRatio + hdrEpsilon[channel]) /
                    (sdrEpsilon[channel] + 1f)
                val channelWeight = ln(max(1f, channelHdrRatio).toDouble()) /
                    ln(ratioMax[channel].toDouble())
                // The smallest weight wins, so no channel's scaled ratioMax exceeds its own 2x
                // budget.
                weight = minOf(weight, channelWeight)
            }
        }
        weight = weight.coerceIn(0.0, 1.0)
        val exponent = weight.toFloat()
        // raiseToPower throws if any ratioMin is not finite or not positive.
        val finalRatioMin = raiseToPower(exponent, source.ratioMin)
        val finalRatioMax = raiseToPower(exponent, source.ratioMax)
        // The new Gainmap shares the source gain map contents. Only its metadata is rescaled.
        val transformed = Gainmap(source.gainmapContents).also {
            it.setRatioMin(finalRatioMin[0], finalRatioMin[1], finalRatioMin[2])
            it.setRatioMax(finalRatioMax[0], finalRatioMax[1], finalRatioMax[2])
            it.setGamma(source.gamma[0], source.gamma[1], source.gamma[2])
            it.setEpsilonSdr(source.epsilonSdr[0], source.epsilonSdr[1], source.epsilonSdr[2])
            it.setEpsilonHdr(source.epsilonHdr[0], source.epsilonHdr[1], source.epsilonHdr[2])
            // Caps the transition ratios at the nominal headroom.
            it.minDisplayRatioForHdrTransition = minOf(source.minDisplayRatioForHdrTransition, 2f)
            it.displayRatioForFullHdr = minOf(source.displayRatioForFullHdr, 2f)
        }
        // Bails out before allocating the copy if the coroutine was cancelled.
        currentCoroutineContext().ensureActive()
        // Hardware bitmaps are copied as ARGB_8888 software bitmaps.
        val copiedSource = checkNotNull(
            input.copy(
                input.config.takeIf { it != Bitmap.Config.HARDWARE } ?: Bitmap.Config.ARGB_8888,
                false,
            ),
        )
        // If anything fails after the copy exists, including cancellation, the copy is recycled
        // and the exception is rethrown.
        return try {
            // A zero weight clears the gain map.
            copiedSource.gainmap = if (exponent > 0f) transformed else null
            currentCoroutineContext().ensureActive()
            copiedSource
        } catch (cause: Throwable) {
            copiedSource.recycle()
            throw cause
        }
    }
}
