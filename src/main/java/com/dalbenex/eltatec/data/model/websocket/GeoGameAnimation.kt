package com.dalbenex.eltatec.data.model.websocket

import java.io.Serializable

data class GeoGameAnimation(
    val appear: GeoGameAnimationPhase? = null,
    val update: GeoGameAnimationPhase? = null,
    val disappear: GeoGameAnimationPhase? = null
) : Serializable {
    /**
     * Returns the configured phase for the stage if its effect is the stage's default or "none",
     * otherwise a default phase for that stage.
     */
    fun phase(stage: String): GeoGameAnimationPhase {
        val defaultEffect = if (stage == "update") "smooth" else "scale"
        // Any stage name besides "appear" or "update" reads the disappear phase.
        val raw = when (stage) {
            "appear" -> appear
            "update" -> update
            else -> disappear
        }
        // Any other effect, including an unknown name, is replaced by the stage default, so
        // "update" only allows "smooth" or "none".
        val validRaw = raw?.takeIf { it.effect == defaultEffect || it.effect == "none" }
        return validRaw ?: GeoGameAnimationPhase(
            effect = defaultEffect,
            durationMs = if (stage == "update") 800 else 350,
            curve = "spring"
        )
    }
}
