package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onSizeChanged

internal fun Modifier.reportCompactAvatarLayout(
    layoutGate: PlanetAvatarLayoutGate,
    avatarCount: Int
): Modifier = composed {
    val observer = remember {
        PlanetAvatarLayoutObserver()
    }
    // Runs after every successful recomposition: the gate and the target size (avatarCount px)
    // are handed to the observer, and the gate is checked against the last measured size.
    SideEffect {
        observer.gate = layoutGate
        observer.sizePx = avatarCount
        layoutGate.updateLayout(observer.widthPx, observer.heightPx, avatarCount)
    }
    // Each size change is recorded and checked against the current target.
    onSizeChanged { size ->
        observer.widthPx = size.width
        observer.heightPx = size.height
        observer.gate?.updateLayout(size.width, size.height, observer.sizePx)
    }
}
