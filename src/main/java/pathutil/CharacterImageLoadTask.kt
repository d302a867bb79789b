/*
 * Static helpers that append short fixed runs of line commands to a Compose PathBuilder, plus a
 * few string joins, a resource-closing method and a Mapbox callback. In the path helpers,
 * horizontalLineTo and verticalLineTo take an absolute x or y, the Relative variants take an
 * offset from the current point, and close ends the subpath by returning to its last moveTo point.
 * createHVPath and createStepPath make a new builder that starts with moveTo. The append helpers
 * continue from the builder's current point, so they must follow a start point. appendPathNodes
 * returns the builder's whole node list for drawing.
 */
package pathutil

import android.content.res.TypedArray
import android.media.MediaMetadataRetriever

import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.graphics.vector.PathNode

import com.mapbox.bindgen.Expected
import com.mapbox.bindgen.None
import com.mapbox.maps.FeatureStateOperationCallback
import com.mapbox.maps.extension.compose.style.interactions.generated.FeaturesetFeatureScope

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.ReflectionFactory
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.model.SimpleTypeMarker

/**
 * 路径构建、字符串拼接和资源释放的辅助方法
 */
class CharacterImageLoadTask: FeatureStateOperationCallback {
    companion object {
        @JvmStatic
        fun appendMixedClosedPath(
            builder: PathBuilder,
            y1: Float,
            x2: Float,
            y2: Float,
            x3: Float
        ) {
            // Worked example from current point (2,5) with y1=3, x2=4, y2=0, x3=1: down to (2,8),
            // right to (6,8), to (6,0), to (1,0), then close back to the subpath start.
            builder.verticalLineToRelative(y1)
            builder.horizontalLineToRelative(x2)
            builder.verticalLineTo(y2)
            builder.horizontalLineTo(x3)
            builder.close()
        }

        @JvmStatic
        fun createHVPath(
            startX: Float,
            startY: Float,
            hx1: Float,
            vy1: Float,
            hx2: Float
        ): PathBuilder {
            // A fresh builder per call, so the returned path has no earlier nodes; for
            // (0,0,10,5,2) the points are (0,0), (10,0), (10,5), (2,5), left open for append
            // helpers to extend.
            val builder = PathBuilder()
            builder.moveTo(startX, startY)
            builder.horizontalLineTo(hx1)
            builder.verticalLineTo(vy1)
            builder.horizontalLineTo(hx2)
            return builder
        }

        @JvmStatic
        fun appendHorizontalVerticalRel(
            builder: PathBuilder,
            x: Float,
            y: Float,
            relX: Float
        ) {
            // Both first moves are absolute and only the last is an offset: from (1,1) with x=5,
            // y=4, relX=-2 the path visits (5,1), (5,4), (3,4).
            builder.horizontalLineTo(x)
            builder.verticalLineTo(y)
            builder.horizontalLineToRelative(relX)
        }

        @JvmStatic
        fun appendCloseAndMove(
            builder: PathBuilder,
            x1: Float,
            x2: Float,
            y2: Float,
            y3: Float
        ) {
            // x1 is used as an absolute y target despite its name; after close, moveTo(x2, y2)
            // opens a new subpath, so a later close returns there rather than to the earlier
            // start.
            builder.verticalLineTo(x1)
            builder.close()
            builder.moveTo(x2, y2)
            builder.verticalLineTo(y3)
        }

        @JvmStatic
        fun appendRelativeCornerClose(
            builder: PathBuilder,
            relX: Float,
            relY: Float,
            x1: Float,
            y1: Float
        ) {
            // From (0,0) with relX=3, relY=2, x1=-3, y1=1 the points are (3,0), (3,2), (0,3)
            // before closing.
            builder.horizontalLineToRelative(relX)
            builder.verticalLineToRelative(relY)
            builder.lineToRelative(x1, y1)
            builder.close()
        }

        @JvmStatic
        fun appendRelativeLineClose(
            builder: PathBuilder,
            relX: Float,
            x1: Float,
            y1: Float,
            x2: Float
        ) {
            builder.horizontalLineToRelative(relX)
            builder.lineToRelative(x1, y1)
            builder.horizontalLineTo(x2)
            builder.close()
        }

        @JvmStatic
        fun appendVerticalLineRelStep(
            builder: PathBuilder,
            y1: Float,
            x1: Float,
            y2: Float,
            x2: Float
        ) {
            // The middle step is absolute in both axes, so x1 and y2 fix the point reached
            // whatever the relative drop before it was.
            builder.verticalLineToRelative(y1)
            builder.lineTo(x1, y2)
            builder.horizontalLineToRelative(x2)
        }

        // moveTo 后依次 H、相对 V、H
        @JvmStatic
        fun createStepPath(
            startX: Float,
            startY: Float,
            hx1: Float,
            vy: Float,
            hx2: Float
        ): PathBuilder {
            // Same shape as createHVPath except that the vertical leg is an offset: (1,1,4,2,0)
            // gives (1,1), (4,1), (4,3), (0,3).
            val builder = PathBuilder()
            builder.moveTo(startX, startY)
            builder.horizontalLineTo(hx1)
            builder.verticalLineToRelative(vy)
            builder.horizontalLineTo(hx2)
            return builder
        }

        // H、相对 V、H、V
        @JvmStatic
        fun appendAlternatingHorizontal(
            builder: PathBuilder,
            hx1: Float,
            vy1: Float,
            hx2: Float,
            vy2: Float
        ) {
            builder.horizontalLineTo(hx1)
            builder.verticalLineToRelative(vy1)
            builder.horizontalLineTo(hx2)
            builder.verticalLineTo(vy2)
        }

        // 相对 H、V、H、V 后闭合
        @JvmStatic
        fun appendStaircaseClose(
            builder: PathBuilder,
            relX: Float,
            vy1: Float,
            hx1: Float,
            vy2: Float
        ) {
            builder.horizontalLineToRelative(relX)
            builder.verticalLineTo(vy1)
            builder.horizontalLineTo(hx1)
            builder.verticalLineTo(vy2)
            builder.close()
        }

        @JvmStatic
        fun appendLineVerticalCorner(
            builder: PathBuilder,
            x: Float,
            y: Float,
            vy: Float,
            hx: Float
        ) {
            // lineTo draws a diagonal when both coordinates change; close adds the final edge from
            // (hx, vy) back to the subpath start.
            builder.lineTo(x, y)
            builder.verticalLineTo(vy)
            builder.horizontalLineTo(hx)
            builder.close()
        }

        @JvmStatic
        fun appendHorizontalLineStep(
            builder: PathBuilder,
            hx1: Float,
            lx1: Float,
            ly1: Float,
            hx2: Float
        ) {
            builder.horizontalLineTo(hx1)
            builder.lineTo(lx1, ly1)
            builder.horizontalLineTo(hx2)
        }

        @JvmStatic
        fun appendRelativeStepEnd(
            builder: PathBuilder,
            relX: Float,
            x1: Float,
            vy: Float
        ) {
            // x1 is the absolute y of the vertical leg and vy the absolute x of the last
            // horizontal leg, so arguments must be passed in that order, not as their names
            // suggest.
            builder.horizontalLineToRelative(relX)
            builder.verticalLineTo(x1)
            builder.horizontalLineTo(vy)
        }

        @JvmStatic
        fun appendRelLineVerticalStep(
            builder: PathBuilder,
            lx1: Float,
            ly1: Float,
            vy: Float,
            hx: Float
        ) {
            builder.lineToRelative(lx1, ly1)
            builder.verticalLineTo(vy)
            builder.horizontalLineTo(hx)
        }

        @JvmStatic
        fun appendVerticalZigzag(
            builder: PathBuilder,
            vy1: Float,
            hx1: Float,
            vy2: Float
        ) {
            builder.verticalLineTo(vy1)
            builder.horizontalLineTo(hx1)
            builder.verticalLineTo(vy2)
        }

        @JvmStatic
        fun appendLineAndClose(
            builder: PathBuilder,
            lx1: Float,
            ly1: Float,
            vy1: Float
        ) {
            builder.lineTo(lx1, ly1)
            builder.verticalLineTo(vy1)
            builder.close()
        }

        @JvmStatic
        fun appendHorizontalLineRelStep(
            builder: PathBuilder,
            hx1: Float,
            lx1: Float,
            ly1: Float,
            hrelx: Float
        ) {
            builder.horizontalLineTo(hx1)
            builder.lineToRelative(lx1, ly1)
            builder.horizontalLineToRelative(hrelx)
        }

        @JvmStatic
        fun appendZigzagVertical(
            builder: PathBuilder,
            vy1: Float,
            hx1: Float,
            vy2: Float,
            hrelx: Float
        ) {
            builder.verticalLineTo(vy1)
            builder.horizontalLineTo(hx1)
            builder.verticalLineTo(vy2)
            builder.horizontalLineToRelative(hrelx)
        }

        @JvmStatic
        fun appendVerticalRelLine(
            builder: PathBuilder,
            vy1: Float,
            hrelx: Float,
            lx1: Float,
            ly1: Float
        ) {
            builder.verticalLineTo(vy1)
            builder.horizontalLineToRelative(hrelx)
            builder.lineToRelative(lx1, ly1)
        }

        @JvmStatic
        fun appendPathNodes(
            builder: PathBuilder,
            hrelx: Float,
            vrely: Float,
            hx1: Float
        ): List<PathNode> {
            // The returned list holds every node the builder has, including those added before
            // this call, and ends with the close added here.
            builder.horizontalLineToRelative(hrelx)
            builder.verticalLineToRelative(vrely)
            builder.horizontalLineTo(hx1)
            builder.close()
            return builder.nodes
        }

        @JvmStatic
        fun appendRelativeVerticalClose(
            builder: PathBuilder,
            x1: Float,
            rely: Float,
            vy1: Float,
            vy2: Float
        ) {
            // x1 is the vertical offset and rely the x offset of the diagonal, whose y offset is
            // vy1, while vy2 is an absolute y; from (0,0) with (2,3,1,0) the points are (0,2),
            // (3,3), (3,0), then close.
            builder.verticalLineToRelative(x1)  // 垂直移动相对值
            builder.lineToRelative(rely, vy1)  // 连续线段
            builder.verticalLineTo(vy2)         // 垂直移动绝对值
            builder.close()
        }

        @JvmStatic
        fun appendAllStrings(
            builder: StringBuilder,
            str1: String,
            str2: String,
            str3: String,
            str4: String
        ) {
            // Strings are appended in argument order after whatever the builder already holds;
            // nothing is returned, so the caller reads the builder.
            builder.append(str1)
            builder.append(str2)
            builder.append(str3)
            builder.append(str4)
        }

        @JvmStatic
        fun appendKotlinClassName(
            reflectionFactory: ReflectionFactory,
            clazz: Class<*>,
            stringBuilder: StringBuilder
        ): String {
            // The text appended is the toString of the KClass obtained for clazz, and the returned
            // string is the builder's full content, earlier text included.
            stringBuilder.append(reflectionFactory.getOrCreateKotlinClass(clazz))
            return stringBuilder.toString()
        }

        @JvmStatic
        fun concatPathString(
            source: okio.Path,
            prefix: String
        ): String = buildString {
            // The prefix comes first, then the path's string form: prefix "dir: " with path a/b
            // gives "dir: a/b".
            append(prefix)
            append(source)
        }

        @JvmStatic
        @Throws(Exception::class)
        fun closeResource(closeable: AutoCloseable) {
            when (closeable) {
                is AutoCloseable -> closeable.close()
                is ExecutorService -> {
                    if (closeable == ForkJoinPool.commonPool()) return

                    if (!closeable.isTerminated) {
                        closeable.shutdown()
                        var interrupted = false

                        while (true) {
                            try {
                                if (closeable.awaitTermination(1L, TimeUnit.DAYS)) break
                            } catch (_: InterruptedException) {
                                if (!interrupted) {
                                    closeable.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }

                        // 循环结束后，如果发生中断就补回
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                }

                is TypedArray -> closeable.recycle()
                is MediaMetadataRetriever -> closeable.release()
                else -> throw IllegalArgumentException()
            }
        }

        @JvmStatic
        fun concatTypeMarker(
            s: String,
            type: SimpleTypeMarker,
            suffix: String
        ): StringBuilder {
            // A new builder seeded with s gets the marker's string form and then suffix; the
            // builder is returned unconverted so callers can keep appending.
            val sb = StringBuilder(s)
            sb.append(type)
            sb.append(suffix)
            return sb
        }

        @JvmStatic
        fun appendVerticalLineStep(
            builder: PathBuilder,
            _y: Float,
            x1: Float,
            _y1: Float,
            x2: Float
        ) {
            builder.verticalLineToRelative(_y)
            builder.lineTo(x1, _y1)
            builder.horizontalLineTo(x2)
        }

        @JvmStatic
        fun concatIntAndStrings(
            indent: Int,
            prefix: String,
            separator: String,
            middle: String,
            suffix: String
        ): StringBuilder {
            // Order is prefix, number, separator, middle, suffix: (2, "[", ":", "a", "]") gives
            // "[2:a]".
            val sb = StringBuilder(prefix)
            sb.append(indent)
            sb.append(separator)
            sb.append(middle)
            sb.append(suffix)
            return sb
        }

        /**
         * The identifier becomes one more segment under fqName, so "a.b" with "c" yields "a.b.c".
         */
        @JvmStatic
        fun childFqName(
            identifier: String,
            fqName: FqName,
            message: String
        ): FqName = fqName.child(Name.identifier(identifier))
    }

    /**
     * The Expected result is handed unchanged to FeaturesetFeatureScope.DefaultImpls.e; this
     * callback does nothing else with the operation's outcome.
     */
    override fun run(expected: Expected<String, None>) {
        FeaturesetFeatureScope.DefaultImpls.e(expected)
    }
}
