/*
 * Returns a default value chosen by an integer selector: a boolean or null for most cases, a new
 * random noise bitmap, a shared-preferences handle, or backdrop shaders on API 33 and above, and
 * Unit for any selector outside 0 to 12.
 */
package com.dalbenex.eltatec.ui.component.common

import android.graphics.Bitmap
import android.os.Build
import com.dalbenex.eltatec.EltaTecApplication
import kotlin.random.Random

private class CompositionDefaultSupplier(
  private val selector: Int,
) : Function0<Any?> {
  override fun invoke(): Any? {
    when (selector) {
      0 -> return true
      1 -> return true
      2 -> return false
      3 -> return null
      4 -> return null
      5 -> {
        // 256x256 tile of sparse black/white noise with low random alpha.
        val pixels = IntArray(65536)
        for (i in 0 until 65536) {
          val alpha = Random.nextInt(11)
          val level = if (Random.nextBoolean()) 255 else 0
          // Alpha from 0 to 10 goes in the top byte and the level fills red, green and blue, so
          // alpha 10 with level 255 gives 0x0AFFFFFF.
          pixels[i] = level or ((alpha shl 24) or (level shl 16) or (level shl 8))
        }
        return Bitmap.createBitmap(pixels, 256, 256, Bitmap.Config.ARGB_8888)
      }
      6 -> return true
      7 -> return true
      8 -> return null
      9 -> return EltaTecApplication.context.getSharedPreferences("master_mode", 0)
      10 ->
        return if (Build.VERSION.SDK_INT >= 33) {
          runCatching { ProgressiveBackdropShaders() }.getOrNull()
        } else {
          null
        }
      11 -> return false
      12 -> return null
      else -> return Unit
    }
  }
}
