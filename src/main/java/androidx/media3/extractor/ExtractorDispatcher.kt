/*
 * Combines an ID3 frame filter and a value mapper, both chosen by variant, with stateless helpers
 * that build strings and vector paths. The path helpers come in two kinds: starters create a new
 * PathBuilder that begins with moveTo, and extenders append commands to a builder the caller
 * passes in, so a shape can be built from one starter and then extenders. The close variants that
 * return a list hand back every node accumulated so far. Absolute commands take coordinates, while
 * the Relative ones take offsets from the current point.
 */
package androidx.media3.extractor

import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode
import androidx.media3.common.C
import androidx.media3.common.text.Cue
import androidx.media3.extractor.metadata.id3.Id3Decoder
import androidx.media3.extractor.mp4.Track
import androidx.media3.extractor.text.CuesWithTiming
import androidx.recyclerview.widget.RecyclerView

import com.google.common.base.Function

import java.util.UUID

/** Frame predicate and mapping function whose behavior is selected by [variant]. */
class ExtractorDispatcher(
    val variant: Int
) : Id3Decoder.FramePredicate, Function<Any?, Any?> {

    /**
     * Only variant 1 uses Id3Decoder.NO_FRAMES_PREDICATE. Any other value uses the Mp3Extractor required-frame test.
     */
    override fun evaluate(id3Version: Int, frameId0: Int, frameId1: Int, frameId2: Int, frameId3: Int): Boolean {
        // In the else branch, version 3 with C,O,M,M gives true; version 2 with C,O,M and any
        // fourth value also gives true, because the fourth-character check is skipped for version
        // 2; version 3 with C,O,M,X gives false.
        return when (variant) {
            1 -> Id3Decoder.NO_FRAMES_PREDICATE.evaluate(id3Version, frameId0, frameId1, frameId2, frameId3)
            else -> (frameId0 == 'C'.code && frameId1 == 'O'.code && frameId2 == 'M'.code && (frameId3 == 'M'.code || id3Version == 2)) ||
                (frameId0 == 'M'.code && frameId1 == 'L'.code && frameId2 == 'L'.code && (frameId3 == 'T'.code || id3Version == 2))
        }
    }

    override fun apply(value: Any?): Any? {
        // Any variant other than 3 or 4 reads the cue start time, and maps C.TIME_UNSET to 0 so
        // the result is always a concrete time.
        return when (variant) {
            // Converts the cue into a Bundle through its serializable form.
            4 -> (value as Cue).toSerializableBundle()
            // Returns the same object unchanged, so this branch only checks the type and throws
            // ClassCastException for anything that is not a Track.
            3 -> value as Track
            else -> (value as CuesWithTiming).startTimeUs.let { if (it == C.TIME_UNSET) 0L else it }
        }
    }

    companion object {
        /**
         * Multiplies before dividing so precision is kept until the end, and the Int division
         * truncates toward zero: value 10, numerator 3, denominator 4, offset 1 gives 30 / 4 = 7,
         * plus 1 = 8. A zero denominator throws ArithmeticException, and a large product wraps
         * around.
         */
        @JvmStatic
        fun scaleAndOffset(
            value: Int,
            numerator: Int,
            denominator: Int,
            offset: Int
        ): Int = value * numerator / denominator + offset

        /**
         * Starting at (4, 6) with deltaX 5, this draws a line to (9, 6).
         */
        @JvmStatic
        fun moveThenHorizontal(
            startX: Float,
            startY: Float,
            deltaX: Float
        ): PathBuilder = PathBuilder().apply {
            moveTo(startX, startY)
            horizontalLineToRelative(deltaX)
        }

        /**
         * Both commands are moves, so nothing is drawn; the second move is measured from the
         * first, so (2, 3) followed by (1, 1) leaves the current point at (3, 4).
         */
        @JvmStatic
        fun moveToAndRelative(
            startX: Float,
            startY: Float,
            deltaX: Float,
            deltaY: Float
        ): PathBuilder = PathBuilder().apply {
            moveTo(startX, startY)
            moveToRelative(deltaX, deltaY)
        }

        /**
         * From (2, 3) with horizontalX 10, verticalY 7 and trailingDeltaX 2, the path visits (10,
         * 3), then (10, 7), then (12, 7).
         */
        @JvmStatic
        fun moveHorizontalVertical(
            startX: Float,
            startY: Float,
            horizontalX: Float,
            verticalY: Float,
            trailingDeltaX: Float
        ): PathBuilder = PathBuilder().apply {
            moveTo(startX, startY)
            horizontalLineTo(horizontalX)
            verticalLineTo(verticalY)
            horizontalLineToRelative(trailingDeltaX)
        }

        /**
         * Appends to the caller's builder, so the builder is changed and the returned string also
         * contains anything the builder already held; a missing adapter or layout manager is
         * printed as "null".
         */
        @JvmStatic
        fun appendViewText(view: RecyclerView, builder: StringBuilder): String {
            builder.append(" " + view + ", adapter:" + view.adapter + ", layout:" + view.layoutManager + ", context:" + view.context)
            return builder.toString()
        }

        /**
         * The prefix comes first, then the value's string form, with a null value written as
         * "null".
         */
        @JvmStatic
        fun concatObject(value: Any?, prefix: String): String =
            StringBuilder(prefix).append(value).toString()

        /**
         * Ignores its argument and returns a new random version 4 UUID string on every call.
         */
        @JvmStatic
        fun generateUuid(@Suppress("UNUSED_PARAMETER") value: String): String =
            UUID.randomUUID().toString()

        /**
         * The result keeps the arguments in order, first to fourth.
         */
        @JvmStatic
        fun concatFour(first: String, second: String, third: String, fourth: String): String =
            StringBuilder(first)
                .append(second)
                .append(third)
                .append(fourth)
                .toString()

        /**
         * After the relative line, close draws back to the start of the current subpath; the
         * returned list holds every node added to the builder, not just these two.
         */
        @JvmStatic
        fun closeHorizontal(builder: PathBuilder, deltaX: Float): List<PathNode> {
            builder.horizontalLineToRelative(deltaX)
            builder.close()
            return builder.nodes
        }

        /**
         * Draws a relative horizontal line and then a vertical line to an absolute y, closes the
         * subpath, and returns all accumulated nodes.
         */
        @JvmStatic
        fun closeHorizontalVertical(
            builder: PathBuilder,
            deltaX: Float,
            verticalY: Float
        ): List<PathNode> {
            builder.horizontalLineToRelative(deltaX)
            builder.verticalLineTo(verticalY)
            builder.close()
            return builder.nodes
        }

        /**
         * Both points are absolute, and close then joins the second point back to the start of the
         * subpath.
         */
        @JvmStatic
        fun closePolyline(
            builder: PathBuilder,
            firstX: Float,
            firstY: Float,
            secondX: Float,
            secondY: Float
        ): List<PathNode> {
            builder.lineTo(firstX, firstY)
            builder.lineTo(secondX, secondY)
            builder.close()
            return builder.nodes
        }

        /**
         * Close ends the current subpath first, so the move and the horizontal line that follows
         * belong to a new subpath starting at (moveX, moveY).
         */
        @JvmStatic
        fun closeAndMoveHorizontal(
            builder: PathBuilder,
            moveX: Float,
            moveY: Float,
            deltaX: Float
        ) {
            builder.close()
            builder.moveTo(moveX, moveY)
            builder.horizontalLineToRelative(deltaX)
        }

        /**
         * Goes to an absolute point and then takes two relative steps: from a line to (5, 5) with
         * deltaY 3 and deltaX -2, the path ends at (3, 8).
         */
        @JvmStatic
        fun lineVerticalHorizontal(
            builder: PathBuilder,
            lineX: Float,
            lineY: Float,
            deltaY: Float,
            deltaX: Float
        ) {
            builder.lineTo(lineX, lineY)
            builder.verticalLineToRelative(deltaY)
            builder.horizontalLineToRelative(deltaX)
        }

        /**
         * Starts a new builder at (startX, startY) and draws down or up by deltaY.
         */
        @JvmStatic
        fun verticalPath(startX: Float, startY: Float, deltaY: Float): PathBuilder =
            PathBuilder().apply {
                moveTo(startX, startY)
                verticalLineToRelative(deltaY)
            }

        /**
         * Starts a new builder holding a single straight segment between two absolute points.
         */
        @JvmStatic
        fun linePath(startX: Float, startY: Float, endX: Float, endY: Float): PathBuilder =
            PathBuilder().apply {
                moveTo(startX, startY)
                lineTo(endX, endY)
            }

        /**
         * Mixes absolute and relative steps: from (0, 0) with horizontalX 4, verticalDeltaY 2 and
         * horizontalDeltaX -1, the path visits (4, 0), (4, 2), (3, 2).
         */
        @JvmStatic
        fun horizontalVerticalHorizontal(
            builder: PathBuilder,
            horizontalX: Float,
            verticalDeltaY: Float,
            horizontalDeltaX: Float
        ) {
            builder.horizontalLineTo(horizontalX)
            builder.verticalLineToRelative(verticalDeltaY)
            builder.horizontalLineToRelative(horizontalDeltaX)
        }

        /**
         * Every step is relative: from (0, 0) with 2, 3, 4, -1 the path visits (2, 0), (2, 3), (6,
         * 3), (6, 2).
         */
        @JvmStatic
        fun relativeZigzag(
            builder: PathBuilder,
            firstDx: Float,
            firstDy: Float,
            secondDx: Float,
            secondDy: Float
        ) {
            builder.horizontalLineToRelative(firstDx)
            builder.verticalLineToRelative(firstDy)
            builder.horizontalLineToRelative(secondDx)
            builder.verticalLineToRelative(secondDy)
        }

        /**
         * Starts a new builder and draws a horizontal line to the absolute x endX, keeping startY.
         */
        @JvmStatic
        fun horizontalPath(startX: Float, startY: Float, endX: Float): PathBuilder =
            PathBuilder().apply {
                moveTo(startX, startY)
                horizontalLineTo(endX)
            }

        /**
         * The first two steps are relative and the last vertical one is absolute, after which
         * close joins back to the start of the subpath.
         */
        @JvmStatic
        fun verticalHorizontalClose(
            builder: PathBuilder,
            verticalDeltaY: Float,
            horizontalDeltaX: Float,
            verticalY: Float
        ) {
            builder.verticalLineToRelative(verticalDeltaY)
            builder.horizontalLineToRelative(horizontalDeltaX)
            builder.verticalLineTo(verticalY)
            builder.close()
        }

        /**
         * Ends the current subpath and starts a new one at (moveX, moveY), then moves horizontally
         * by an offset and vertically to an absolute y.
         */
        @JvmStatic
        fun closeMoveHorizontalVertical(
            builder: PathBuilder,
            moveX: Float,
            moveY: Float,
            horizontalDeltaX: Float,
            verticalY: Float
        ) {
            builder.close()
            builder.moveTo(moveX, moveY)
            builder.horizontalLineToRelative(horizontalDeltaX)
            builder.verticalLineTo(verticalY)
        }

        /**
         * Vertical steps are relative while horizontal ones are absolute: from (1, 1) with 2, 5,
         * -1, 0 the path visits (1, 3), (5, 3), (5, 2), (0, 2).
         */
        @JvmStatic
        fun alternatingVerticalHorizontal(
            builder: PathBuilder,
            firstVerticalDeltaY: Float,
            firstX: Float,
            secondVerticalDeltaY: Float,
            secondX: Float
        ) {
            builder.verticalLineToRelative(firstVerticalDeltaY)
            builder.horizontalLineTo(firstX)
            builder.verticalLineToRelative(secondVerticalDeltaY)
            builder.horizontalLineTo(secondX)
        }

        /**
         * Relative vertical and horizontal steps, then an absolute vertical line to verticalY,
         * then a final relative horizontal step.
         */
        @JvmStatic
        fun verticalHorizontalRelative(
            builder: PathBuilder,
            verticalDeltaY: Float,
            horizontalDeltaX: Float,
            verticalY: Float,
            trailingDeltaX: Float
        ) {
            builder.verticalLineToRelative(verticalDeltaY)
            builder.horizontalLineToRelative(horizontalDeltaX)
            builder.verticalLineTo(verticalY)
            builder.horizontalLineToRelative(trailingDeltaX)
        }

        /**
         * After close, the new subpath starts at (moveX, moveY) and the line ends at that point
         * plus (deltaX, deltaY).
         */
        @JvmStatic
        fun closeMoveLineRelative(
            builder: PathBuilder,
            moveX: Float,
            moveY: Float,
            deltaX: Float,
            deltaY: Float
        ) {
            builder.close()
            builder.moveTo(moveX, moveY)
            builder.lineToRelative(deltaX, deltaY)
        }

        /**
         * Begins a new subpath on the given builder without closing the one before it.
         */
        @JvmStatic
        fun moveHorizontalRelativeVertical(
            builder: PathBuilder,
            moveX: Float,
            moveY: Float,
            horizontalX: Float,
            verticalDeltaY: Float
        ) {
            builder.moveTo(moveX, moveY)
            builder.horizontalLineTo(horizontalX)
            builder.verticalLineToRelative(verticalDeltaY)
        }

        /**
         * The vertical line is added to the current subpath before close; the absolute horizontal
         * line then starts the next subpath.
         */
        @JvmStatic
        fun verticalCloseMoveHorizontal(
            builder: PathBuilder,
            verticalY: Float,
            moveX: Float,
            moveY: Float,
            horizontalX: Float
        ) {
            builder.verticalLineTo(verticalY)
            builder.close()
            builder.moveTo(moveX, moveY)
            builder.horizontalLineTo(horizontalX)
        }
    }
}
