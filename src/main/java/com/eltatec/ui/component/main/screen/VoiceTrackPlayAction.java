/*
 * Callback that plays a toggle cue and then toggles voice playback of one sentence from a
 * segment's audio. The start comes from the sentence at index. The end comes from the following
 * sentence's start or from the sentence's own end, and both go into a VoicePlayback.Track with the
 * track id. playing only picks the cue; VoicePlayback decides what the toggle does.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;

import com.dalbenex.eltatec.data.model.WikiSegment;
import com.dalbenex.eltatec.data.model.websocket.PostVoiceSentence;
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;

import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class VoiceTrackPlayAction implements Function0 {

    public final Context context;

    public final boolean playing;

    public final List sentences;

    public final int index;

    public final String trackId;

    public final WikiSegment segment;

    public VoiceTrackPlayAction(Context context, boolean playing, List sentences, int index, String trackId, WikiSegment segment) {
        this.context = context;
        this.playing = playing;
        this.sentences = sentences;
        this.index = index;
        this.trackId = trackId;
        this.segment = segment;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        SemanticInterfaceSounds semanticInterfaceSounds = SemanticInterfaceSounds.INSTANCE;
        // A currently playing track gets the ToggleOff cue; otherwise ToggleOn is played.
        InterfaceSoundCue interfaceSoundCue = this.playing ? InterfaceSoundCue.ToggleOff : InterfaceSoundCue.ToggleOn;
        semanticInterfaceSounds.getClass();
        SemanticInterfaceSounds.play(this.context, interfaceSoundCue);
        // index must be within the list, or get throws IndexOutOfBoundsException. getOrNull on the
        // next line instead returns null past the end.
        double start = ((PostVoiceSentence) this.sentences.get(this.index)).getStart();
        PostVoiceSentence postVoiceSentence = (PostVoiceSentence) CollectionsKt.getOrNull(this.sentences, this.index + 1);
        // Playback stops at the next sentence's start, else at this sentence's end, when later than start.
        Double nextStart = postVoiceSentence != null ? Double.valueOf(postVoiceSentence.getStart()) : null;
        // Worked example: with start 2.0, a next start of 5.0 is kept, while a next start of 1.5
        // or 2.0 is dropped.
        if (nextStart == null || nextStart.doubleValue() <= start) {
            nextStart = null;
        }
        double candidateEnd = nextStart != null ? nextStart.doubleValue() : ((PostVoiceSentence) this.sentences.get(this.index)).getEnd();
        // Without a usable next start, the sentence's own end is used: an end of 3.5 gives 3.5,
        // but an end of 2.0 or less gives a null end.
        Double end = candidateEnd > start ? candidateEnd : null;
        VoicePlayback voicePlayback = VoicePlayback.INSTANCE;
        Context context = this.context;
        String audioUrl = this.segment.getAudioUrl();
        // A null audio URL becomes an empty string before the Track is built.
        voicePlayback.toggle(context, new VoicePlayback.Track(this.trackId, audioUrl == null ? "" : audioUrl, start, end));
        return Unit.INSTANCE;
    }
}
