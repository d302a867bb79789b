/*
 * Each animation frame copies the ValueAnimator's current value into the SubmitButton and
 * invalidates it so it redraws. Mode 0 drives progress; other modes drive size and restyle the
 * paint at the end.
 */
package submit.anim

import android.animation.ValueAnimator
import android.graphics.Color
import android.graphics.Paint

import com.dalbenex.eltatec.view.SubmitButton

class SubmitButtonListener(val button: SubmitButton, val mode: Int) :
    ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        // Mode 0 animates a float value, any other mode an int value
        when (mode) {
            0 -> {
                button.animatedProgress = valueAnimator.animatedValue as Float
                button.invalidate()
            }
            else -> {
                button.animatedSize = valueAnimator.animatedValue as Int
                // The paint becomes a grey outline only when the size equals targetSize exactly,
                // and nothing here restores the earlier style.
                if (button.animatedSize == button.targetSize) {
                    button.paint.color = Color.parseColor("#DDDDDD")
                    button.paint.style = Paint.Style.STROKE
                }
                button.invalidate()
            }
        }
    }
}
