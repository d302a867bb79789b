/*
 * Renders a voice block as one row per sentence, each with a tappable guideline bar and a start
 * timestamp, and tracks how far playback has reached in each sentence. VoiceElement reads the
 * render context, palette and voice queue from composition locals and builds a playback key from
 * the audio URL. While VoicePlayback reports that key as current, it copies the player position
 * into playheadSec once per frame. Each sentence turns the playhead into a 0..1 level for its
 * guideline, and a tap passes the level, queue, sentence, node and key to VoiceToggleAction.
 * formatTime and voiceStartTimeStyle produce and style the timestamp shown under each sentence.
 */
package com.dalbenex.eltatec.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalbenex.eltatec.ui.component.common.voice.VoiceGuideline
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback
import com.dalbenex.eltatec.ui.component.theme.FcColors
import com.dalbenex.eltatec.ui.component.theme.FcTextStyle
import com.dalbenex.eltatec.ui.component.theme.getFcTextStyle
import java.util.Locale

/**
 * Width of the clickable column that holds the guideline; the bar drawn inside it is only 3.dp
 * wide.
 */
val VoiceGuidelineColumn = 20.dp

/**
 * Vertical space between sentence rows.
 */
val VoiceSentenceGap = 12.dp

/**
 * Space between a sentence's text and its start time.
 */
val VoiceTimeGap = 4.dp

/**
 * VOICE 子块队列，点击播放时一并传给播放处理。
 */
val LocalDynamicLayoutVoiceQueue =
  compositionLocalOf<MutableList<DynamicLayoutNode.Voice>?> { null }

/**
 * VOICE 子块：每句一行，左侧竖线列可点 toggle 整条（playback key 见
 * [playbackKey]）；播放中「当前句」竖线按进度推进。静态/measure 不播放。
 * 竖线经 IntrinsicSize.Min 撑满文本高。
 */
@Composable
internal fun VoiceElement(node: DynamicLayoutNode.Voice, modifier: Modifier) {
  // Android context passed to the toggle action, separate from the layout render context read on
  // the next line.
  val ctx = LocalContext.current
  val context = LocalDynamicLayoutRenderContext.current
  val queue = LocalDynamicLayoutVoiceQueue.current
  val palette = LocalDynamicLayoutPalette.current
  // When a palette is provided, text is black; otherwise it uses the theme content color.
  val contentTextColor =
    if (palette != null) FcColors.pureBlack else FcColors.contentText
  // >1 渐变 / 1 实色 / 0 用文本色
  val brush =
    when {
      node.colors.size > 1 -> Brush.verticalGradient(node.colors)
      node.colors.size == 1 -> SolidColor(node.colors[0])
      else -> SolidColor(contentTextColor)
    }
  // When this is false, rows are not clickable and no progress level is computed.
  val playbackEnabled =
    !context.presentation.isStatic &&
      !context.measurementOnly &&
      node.audioUrl.isNotBlank() // 静态预览/measure 无播放
  val key = playbackKey(node.audioUrl)
  // playhead 秒，仅本子块为 current 期间逐帧更新
  var playheadSec by remember(key) { mutableStateOf<Double?>(null) }
  // The key comparison is repeated on each recomposition, and the effect below restarts whenever
  // the result flips.
  val isCurrent = VoicePlayback.current?.key == key
  LaunchedEffect(isCurrent) {
    if (!isCurrent) {
      playheadSec = null
      return@LaunchedEffect
    }
    while (true) {
      // The key is checked again on every frame, so switching to another clip clears the playhead
      // before isCurrent recomposes. The position is in milliseconds, so 2500 becomes 2.5 seconds.
      // The loop only ends when the effect is cancelled.
      withFrameMillis { playheadSec = if (VoicePlayback.current?.key == key) (VoicePlayback.player?.currentPosition ?: 0L) / 1000.0 else null }
    }
  }
  val baseStyle = getTextStyle("bold", context.isSmall, context.scaleFactor)
  val bodyStyle = baseStyle
    .copy(color = contentTextColor, lineHeight = (context.scaleFactor * 6f + baseStyle.lineHeight.value).sp)
  val idleLabel = stringResource(2131953172)
  val playingLabel = stringResource(2131953169)
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(VoiceSentenceGap),
    horizontalAlignment = Alignment.Start,
  ) {
    // Each sentence's window runs from its own start up to the next sentence's start.
    for (i in node.sentences.indices) {
      val sentence = node.sentences[i]
      // 下一句起点 = 本句有效窗右界
      val nextStart = node.sentences.getOrNull(i + 1)?.start
      // 本句进度 0..1；不在本句窗内为 null
      val progressToggle =
        if (!playbackEnabled) null
        else {
          playheadSec
            ?.let { ph ->
              val rEnd = nextStart ?: maxOf(sentence.end, sentence.start)
              // The 0.01s floor keeps an empty window usable: with start and end both 10, the
              // window becomes [10, 10.01). For example, with start 4, next start 8 and playhead
              // 5, the level is 0.25.
              if (ph < sentence.start || ph >= maxOf(rEnd, sentence.start + 0.01)) null
              else {
                val duration = rEnd - sentence.start
                // This happens when the next start is not after this start, or when the last
                // sentence's end equals its start. Only a playhead within the 0.01s floor reaches
                // here.
                if (duration <= 0) {
                  1f // 时长 <= 0：满进度
                } else {
                  ((ph - sentence.start) / duration)
                    .toFloat()
                    .coerceIn(0f, 1f)
                }
              }
            }
        }
      Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
      ) {
        val clickModifier =
          if (!playbackEnabled) Modifier
          else {
            // No ripple is shown (indication is null); the source is remembered for each row.
            val interactionSource = remember { MutableInteractionSource() }
            Modifier
              .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
              ) {
                // VoiceToggleAction returns a function, which is invoked at once; a missing queue
                // becomes an empty list.
                VoiceToggleAction(ctx, progressToggle, queue.orEmpty(), sentence, node, key)()
              }
              .semantics {
                // The label follows whether the playhead is inside this sentence's window, not
                // whether the clip is playing overall.
                stateDescription = if (progressToggle != null) playingLabel else idleLabel
              }
          }
        // 竖线列：高 = 文本行高
        Box(
          modifier = Modifier.width(VoiceGuidelineColumn).fillMaxHeight().then(clickModifier),
          contentAlignment = Alignment.TopStart,
        ) {
          // A null level draws the idle bar. The brush is a gradient when the node has several
          // colors, solid for one color, and the text color for none.
          VoiceGuideline(
            color = contentTextColor,
            level = progressToggle,
            modifier = Modifier.width(3.dp).fillMaxHeight(),
            brush = brush,
          )
        }
        Column(
          modifier = Modifier.weight(1f),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          Text(text = sentence.text, style = bodyStyle)
          Spacer(Modifier.height(VoiceTimeGap))
          Text(
            text = formatTime(sentence.start),
            color = contentTextColor.copy(alpha = 0.5f),
            style = voiceStartTimeStyle(context.scaleFactor),
          )
        }
      } // Row
    } // sentences
  } // Column
}

/**
 * 语音播放 key = `post:${audioUrl}`。
 */
internal fun playbackKey(audioUrl: String) = "post:$audioUrl"

/**
 * 秒 → mm:ss（负数按 0，秒数向零取整）。
 */
internal fun formatTime(s: Double): String {
  // Negative times clamp to 0 and fractions truncate: 125.9 becomes "02:05". Minutes are not
  // capped, so 6000 seconds gives "100:00".
  val total = if (s < 0) 0 else s.toInt()
  val minutes = total / 60
  val seconds = total % 60
  return String.format(Locale.ROOT, "%02d:%02d", minutes, seconds) // ROOT：数字不受系统语言影响
}

/**
 * A monospace font keeps the timestamp digits aligned from row to row.
 */
@Composable
fun voiceStartTimeStyle(scaleFactor: Float = 1f): androidx.compose.ui.text.TextStyle {
  // 12sp / 行高 16sp，按 scaleFactor 缩放
  return getFcTextStyle(FcTextStyle.SMALL).copy(
    fontSize = (12f * scaleFactor).sp,
    fontFamily = FontFamily.Monospace,
    lineHeight = (16f * scaleFactor).sp,
  )
}
