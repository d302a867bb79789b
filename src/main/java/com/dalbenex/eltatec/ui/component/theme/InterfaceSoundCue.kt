package com.dalbenex.eltatec.ui.component.theme

/**
 * The interface sounds, each an asset played by ShortSoundEffectPlayer through
 * SemanticInterfaceSounds. Light, frequent cues share the hover asset (and so one cadence key).
 */
enum class InterfaceSoundCue(
    val assetName: String,
    val volume: Float = 1f,
    val minimumIntervalMillis: Long = 0L,
) {
    Blocked("uisfx-zen-blocked.mp3"),
    Cancel("uisfx-zen-cancel.mp3"),
    Check("uisfx-zen-check.mp3", minimumIntervalMillis = 60L),
    Close("uisfx-zen-close.mp3"),
    Collapse("uisfx-zen-collapse.mp3"),
    Connect("uisfx-zen-connect.mp3"),
    Delete("uisfx-zen-delete.mp3"),
    Deselect("uisfx-zen-hover.mp3", 0.5f, 60L),
    Disconnect("uisfx-zen-disconnect.mp3"),
    DragStart("uisfx-zen-drag-start.mp3"),
    Drop("uisfx-zen-drop.mp3"),
    Error("uisfx-zen-error.mp3", minimumIntervalMillis = 250L),
    Expand("uisfx-zen-expand.mp3"),
    Focus("uisfx-zen-hover.mp3", 0.5f, 60L),
    Forward("uisfx-zen-forward.mp3"),
    Notification("uisfx-zen-notification.mp3", minimumIntervalMillis = 1_000L),
    Open("uisfx-zen-open.mp3"),
    Press("uisfx-zen-press.mp3"),
    Published("uisfx-zen-published.mp3"),
    Reaction("uisfx-zen-reaction.mp3", minimumIntervalMillis = 60L),
    Receive("uisfx-zen-receive.mp3", minimumIntervalMillis = 250L),
    Select("uisfx-zen-hover.mp3", 0.5f, 60L),
    Send("uisfx-zen-send.mp3"),
    Tick("uisfx-zen-hover.mp3", 0.5f, 60L),
    ToggleOff("uisfx-zen-toggle-off.mp3", minimumIntervalMillis = 60L),
    ToggleOn("uisfx-zen-toggle-on.mp3", minimumIntervalMillis = 60L),
    Warning("uisfx-zen-warning.mp3"),
}
