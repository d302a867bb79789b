package com.eltatec.ui.component.main.screen

import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.layout.onSizeChanged

fun Modifier.reportCompactAvatarLayout(
    layoutGate: PlanetAvatarLayoutGate,
    avatarCount: Int
): Modifier = composed {
    val observer = remember {
        PlanetAvatarLayoutObserver()
    }
    // Runs after every successful recomposition, asking the gate whether avatarCount permits an
    // update.
    SideEffect {
        observer.onMeasured(
            requevent = true,
            ignored = false,
            canUpdate = layoutGate.canUpdate(
                avatarCount
            )
        )
    }
    // Size changes are reported as ignored and are never allowed to update.
    onSizeChanged {
        observer.onMeasured(
            requevent = true,
            ignored = true,
            canUpdate = false
        )
    }
}
