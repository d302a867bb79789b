/*
 * Shows the comments for one content code as a full-screen, horizontally centred list under an
 * empty gradient header, and sends square taps to the shared main view model.
 */
package com.eltatec.ui.component.main.screen

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalbenex.eltatec.R
import com.dalbenex.eltatec.data.model.websocket.ContentListKey
import com.dalbenex.eltatec.ui.component.main.MainViewModel
import com.dalbenex.eltatec.utils.ScreenWithGradientHeader

@Composable fun CommentsScreen(contentCode: String) {
    // The view model comes from the hosting context's store, so composables using that same owner
    // share one instance; the cast throws if the context is not a ViewModelStoreOwner.
    val viewModel: MainViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ViewModelStoreOwner)
    // Comments are loaded as a "square" content list keyed by the content code
    val listKey = ContentListKey(surface = "square", parentContentCode = contentCode)

    // The header height given to this lambda becomes the list's top padding, so items start below
    // the header.
    ScreenWithGradientHeader(12.dp, header = {}) { headerHeight ->
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                // No source pages are passed; the list is identified only by listKey.
                DynamicLayoutView(
                    sourcePages     = emptyList(),
                    onSquareClick   = { viewModel.openSquare(it) },
                    topPadding      = headerHeight,
                    key             = listKey,
                )
            }
        }
    }
}
