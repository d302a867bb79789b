package com.dalbenex.eltatec.ui.component.theme

import android.content.Context

/** Plays a sound asset (e.g. "whoosh.mp3") at full volume; the ringer policy may silence it. */
fun playSound(context: Context, assetName: String) {
    ShortSoundEffectPlayer.playAsset(context = context, assetName = assetName)
}

/** The sound of opening something (a chat, a sheet). */
fun playOpenSound(context: Context) {
    SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open)
}
