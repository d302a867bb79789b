package com.dalbenex.eltatec.ui.component.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.dalbenex.eltatec.ui.component.theme.FcMotion

class ChatFold {
    var messageKey by mutableStateOf<String?>(null)
        private set
    var requestedKey by mutableStateOf<String?>(null)
        private set
    var revision by mutableIntStateOf(0)
        private set
    var unfolded by mutableStateOf(false)
        private set
    var showsFullText by mutableStateOf(false)
        private set
    val others = Animatable(1f)
    val stretch = Animatable(0f)

    /**
     * Stays true while a message is still unfolded or folding back, even after the request is
     * cleared.
     */
    val active: Boolean
        get() = messageKey != null || requestedKey != null

    fun hasOtherKey(key: String): Boolean = messageKey != null && messageKey != key

    fun reset() {
        requestedKey = null
        messageKey = null
        unfolded = false
        showsFullText = false
        // Bumped even when the keys were already null, so every reset is observable.
        revision += 1
    }

    // Unfolds the requested message if there is one, otherwise folds the current message back.
    suspend fun run(reveal: suspend () -> Unit, onKey: suspend (String) -> Unit) {
        requestedKey?.let { key ->
            messageKey = key
            others.animateTo(0f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
            unfolded = true
            showsFullText = true
            reveal()
            stretch.animateTo(
                1f,
                FcMotion.springSpecWithDefaults(FcMotion.Movement.Small, FcMotion.Bounce.Gentle)
            )
            return
        }

        // Captured because reset can clear messageKey while the animations below suspend.
        val target = messageKey
        unfolded = false
        target?.let { onKey(it) }
        stretch.animateTo(0f, FcMotion.springSpecWithDefaults(FcMotion.Movement.Small))
        target?.let { onKey(it) }
        showsFullText = false
        others.animateTo(1f, FcMotion.tweenSpecWithDefaults(FcMotion.Movement.Small))
        // Cleared last, so hasOtherKey still holds for other messages until they have faded back
        // in.
        messageKey = null
    }

    fun toggleRequestedKey(key: String) {
        requestedKey = if (requestedKey == key) null else key
        revision += 1
    }
}
