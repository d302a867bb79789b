/*
 * Packs six unrelated lambda bodies into one Function1 whose invoke picks a body by caseIndex. The
 * body casts p1 to the receiver scope it needs and casts the two captures to the types that case
 * expects. The bodies are a scroll-thumb overlay for a lazy list, a lazy-grid item registration,
 * three graphics-layer setups and a canvas drawing of three stacked cards. scale means something
 * different in each case: a width in dp, an offset, an alpha or a progress fraction. A capture of
 * the wrong type fails at its cast with ClassCastException, and invoke returns Unit in every case.
 */
package unnamed

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.dalbenex.eltatec.ui.component.chat.ChatScreenLambda
import com.dalbenex.eltatec.ui.component.chat.RemoteVideoGridContentType
import com.dalbenex.eltatec.ui.component.chat.RemoteVideoGridItemContent
import com.dalbenex.eltatec.ui.component.chat.RemoteVideoGridItemKey
import com.dalbenex.eltatec.ui.component.chat.RemoteVideoGridItemsDefault
import com.dalbenex.eltatec.ui.component.common.InteractiveCardFlight
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.drawSquircleFill

// Lambda bodies for draw, graphics-layer and lazy-grid blocks, selected by caseIndex.
class GraphicsDrawLambda(
    val scale: Float,
    val firstCapture: Any,
    val secondCapture: Any,
    val caseIndex: Int
) : Function1<Any, Any> {

  /**
   * Selects case 4, the card drawing, which expects a status String and a rotation State.
   */
  constructor(secondCapture: State<*>, firstCapture: String, scale: Float) : this(scale, firstCapture, secondCapture, 4)

  /**
   * Same order as the primary constructor except that scale moves to second place, so callers
   * choose any case explicitly.
   */
  constructor(firstCapture: Any, scale: Float, secondCapture: Any, caseIndex: Int) : this(scale, firstCapture, secondCapture, caseIndex)

  /**
   * Selects case 1, the grid registration, with the item list and the per-item render function.
   */
  constructor(firstCapture: List<*>, secondCapture: Function2<*, *, *>, scale: Float) : this(scale, firstCapture, secondCapture, 1)

  override fun invoke(p1: Any): Any {
    when(caseIndex) {
      0 -> {
        val listState = firstCapture as LazyListState
        val alpha = secondCapture as State<Float>
        val scope = p1 as ContentDrawScope
        scope.drawContent()
        // A non-null first visible index means the list has at least one item, so the division
        // below never divides by a zero item count.
        val firstVisibleItem = listState.layoutInfo.visibleItemsInfo.firstOrNull()?.index
        if ((listState.isScrollInProgress || alpha.value > 0f) && firstVisibleItem != null) {
          // Each item gets an equal share of the viewport height. With a height of 1000px, 50
          // items, item 10 first and 8 visible, the thumb spans 160px starting at 200px.
          val itemHeightPx = (scope.size.height / listState.layoutInfo.totalItemsCount)
          val scrollTopPx = itemHeightPx * firstVisibleItem
          val itemsHeightPx = itemHeightPx * listState.layoutInfo.visibleItemsInfo.size
          // The thumb is scale dp wide and sits against the right edge, drawn after the content so
          // it paints on top.
          scope.drawRect(
            color = FcColors.accent,
            topLeft = Offset(scope.size.width - with(scope) { Dp(scale).toPx() }, scrollTopPx),
            size = Size(with(scope) { Dp(scale).toPx() }, itemsHeightPx),
            alpha = alpha.value
          )
        }
      }

      1 -> {
        val chunkedItems = firstCapture as List<*>
        val renderItem = secondCapture as Function2<*, *, *>
        val scope = p1 as LazyGridScope
        val itemKey = ChatScreenLambda(10)
        val defaultContentType = RemoteVideoGridItemsDefault.INSTANCE
        // Registers one grid cell per element of chunkedItems, and the key and content-type
        // factories both read from that same list. The cell content receives scale along with the
        // render function.
        scope.items(
          chunkedItems.size,
          RemoteVideoGridItemKey(itemKey, chunkedItems),
          null,
          RemoteVideoGridContentType(defaultContentType, chunkedItems),
          composableLambdaInstance(699646206, true, RemoteVideoGridItemContent(chunkedItems, renderItem, scale))
            as @Composable LazyGridItemScope.(Int) -> Unit,
        )
      }

      2 -> {
        val animatedAlpha = firstCapture as Animatable<Float, AnimationVector1D>
        val animatedOffset = secondCapture as Animatable<Float, AnimationVector1D>
        val scope = p1 as GraphicsLayerScope

        with(scope) {
          // Opacity follows the animated alpha.
          alpha = animatedAlpha.value

          // Offset down by scale, shrinking to zero as animatedOffset reaches 1f.
          val heightOffset = scale * (1f - animatedOffset.value)
          // With scale 40 and animatedOffset 0.25, the layer sits 30px lower.
          translationY = heightOffset
        }
      }

      3 -> {
        val gesture = firstCapture as InteractiveCardFlight
        val density = secondCapture as Density
        val scope = p1 as GraphicsLayerScope

        // In this case scale is used directly as the layer opacity.
        scope.alpha = scale
        // travel is multiplied by the density factor to convert it to pixels. For example, a
        // travel of 10 at density 2.5 moves the layer 25px.
        scope.translationY = gesture.travel.value * density.density
      }

      4 -> {
        val inkedRotations = firstCapture as String
        val eraserRotation = secondCapture as State<Float>
        val scope = p1 as DrawScope
        // All coordinates below are in a 240-unit-wide design space, scaled uniformly so the
        // drawing fills the actual width.
        val u = scope.size.width / 240f
        scope.withTransform({ scale(u, u, Offset.Zero) }) {
          val strokeW = 1f
          val accentW = 2f
          val pencilColors = listOf(
            Color(0xFFE57373),
            Color(0xFF64B5F6),
            Color(0xFFFFD54F),
          )
          // Cards are drawn in list order, so the third card, which is never rotated, lands on top
          // of the other two.
          pencilColors.forEachIndexed { index, color ->
            val baseAngle = eraserRotation.value
            val angle = when (index) {
              0 -> -baseAngle
              1 -> baseAngle
              else -> 0f
            }
            // The pivot sits below the cards, so the first two fan out to opposite sides by the
            // same angle.
            rotate(angle, pivot = Offset(120f, 244f)) {
              // Only the top card lifts, rising by up to 5 units as scale grows while the status
              // is "idle".
              val drawOffsetY = if (index == 2 && inkedRotations == "idle") 5f * scale else 0f
              val scrY = 24f - drawOffsetY

              // The first fill is a faint shadow, shifted 2 units right and 5 units down from the
              // card body.
              drawSquircleFill(color = Color.Black.copy(alpha = 0.08f), topLeft = Offset(70f, scrY + 5f), size = Size(104f, 168f), radius = 14f)
              drawSquircleFill(color = Color(0xFFFFFDF7), topLeft = Offset(68f, scrY), size = Size(104f, 168f), radius = 14f)
              drawSquircleFill(color = color.copy(alpha = 0.25f), topLeft = Offset(75f, scrY + 7f), size = Size(90f, 90f), radius = 8f)
              drawCircle(color = color.copy(alpha = 0.6f), radius = 14f, center = Offset(120f, scrY + 45f))
              drawSquircleFill(color = color.copy(alpha = 0.5f), topLeft = Offset(99f, scrY + 62f), size = Size(42f, 23f), radius = 10f)

              val lineColor = Color.Gray.copy(alpha = 0.3f)
              drawRoundRect(color = lineColor, topLeft = Offset(76f, scrY + 106f), size = Size(38f, 6f), cornerRadius = CornerRadius(3f, 3f))

              val brailleW = listOf(strokeW, accentW, strokeW, 3f, strokeW, accentW, strokeW)
              // The bars are placed left to right with a 2-unit gap after each. Their widths 1, 2,
              // 1, 3, 1, 2, 1 put the left edges at 127, 130, 134, 137, 142, 145 and 149.
              var bx = 127f
              brailleW.forEach { w ->
                drawRect(color = Color.Gray.copy(alpha = 0.4f), topLeft = Offset(bx, scrY + 104f), size = Size(w, 10f))
                bx += w + 2f
              }
              drawRoundRect(color = Color.Gray.copy(alpha = 0.2f), topLeft = Offset(76f, scrY + 123f), size = Size(88f, 4f), cornerRadius = CornerRadius(2f, 2f))
              drawRoundRect(color = Color.Gray.copy(alpha = 0.2f), topLeft = Offset(76f, scrY + 133f), size = Size(60f, 4f), cornerRadius = CornerRadius(2f, 2f))

              if (index == 2 && inkedRotations == "reading") {
                // The scan line moves down 145 units from its start as scale goes from 0 to 1.
                drawRect(color = color.copy(alpha = 0.8f), topLeft = Offset(75f, scrY + 8f + (145f * scale)), size = Size(90f, 2f))
              }
              if (index == 2 && inkedRotations == "finding") {
                // The dot's opacity rises from 0.3 to 0.8 as scale goes from 0 to 1.
                drawCircle(color = color.copy(alpha = 0.3f + (0.5f * scale)), radius = 5f, center = Offset(153f, scrY + 150f))
              }
            }
          }
        }
      }

      else -> {
        val favoriteStars = firstCapture as MutableState<Int?>
        val atomIdToSequence = secondCapture as MutableState<Int?>
        val scope = p1 as GraphicsLayerScope

        // Scales the layer down linearly: at a scale of 1 it is drawn at 60% size.
        scope.scaleX = 1f - (0.4f * scale)
        scope.scaleY = 1f - (0.4f * scale)
        // The layer fades out with scale only while both states are null. Once either state holds
        // a value, the layer is hidden completely.
        scope.alpha = if (atomIdToSequence.value == null && favoriteStars.value == null) {
          1f - (1f * scale)
        } else {
          0f
        }
      }
    }

    return Unit
  }
}
