/*
 * Shows a chat image message by loading message.content through Coil, cropped to fill the
 * available space, with a shimmer until loading succeeds. A tap, which shows no ripple indication,
 * sends the message to onMessage and then passes 1 to onIndex through ImageTapAction. Content is a
 * composable, so it must be called from composition.
 */
package com.dalbenex.eltatec.ui.component.chat

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImageContent
import coil.compose.SubcomposeAsyncImageScope
import coil.request.ImageRequest

import com.dalbenex.eltatec.data.model.Message
import com.dalbenex.eltatec.ui.component.common.HdrSubcomposeAsyncImage
import com.dalbenex.eltatec.utils.ShimmerEffect

internal class ChatImageContent(
  private val context: Context,
  private val message: Message,
  private val onMessage: (Message) -> Unit,
  private val onIndex: (Int) -> Unit
) {
  @Composable
  fun Content() {
    HdrSubcomposeAsyncImage(
      model = ImageRequest.Builder(context)
        .data(message.content)
        .crossfade(1000)
        .build(),
      contentDescription = null,
      modifier = Modifier
        .fillMaxSize()
        .clickable(
          interactionSource = remember { MutableInteractionSource() },
          indication = null,
          onClick = ImageTapAction(onMessage, message, onIndex)
        ),
      contentScale = ContentScale.Crop
    ) {
      ShimmerPlaceholder()
    }
  }
}

/** The image once it has loaded; the shimmer while it loads or when it failed. */
@Composable
private fun SubcomposeAsyncImageScope.ShimmerPlaceholder() {
  // Only Success shows the image, so the Loading, Empty and Error states all fall through to the
  // shimmer.
  if (painter.state is AsyncImagePainter.State.Success) SubcomposeAsyncImageContent()
  else ShimmerEffect(Modifier.fillMaxSize())
}
