/*
 * Restart lambda for TranscriptRow_V_9fs2A. It keeps one row's voice sentence, three strings, a
 * Double, a long timestamp and a Function1, and hands them back to that composable in constructor
 * order each time it is invoked with a Composer.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;

import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TranscriptRowContent implements Function2 {
    public final VoiceSentence voiceSentence;
    public final String text;
    public final String stateArrayList;
    public final String mainViewModel;
    /**
     * Held as a boxed Double and passed on as is, without unboxing.
     */
    public final Double planetViewModel;
    public final long timestamp;
    public final Function1 dynamicLayout;
    public final int changedFlags;

    public TranscriptRowContent(VoiceSentence voiceSentence, String text, String stateArrayList, String mainViewModel, Double planetViewModel, long timestamp, Function1 dynamicLayout, int changedFlags) {
        this.voiceSentence = voiceSentence;
        this.text = text;
        this.stateArrayList = stateArrayList;
        this.mainViewModel = mainViewModel;
        this.planetViewModel = planetViewModel;
        this.timestamp = timestamp;
        this.dynamicLayout = dynamicLayout;
        this.changedFlags = changedFlags;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object composerObject, Object changed) {
        Composer composer = (Composer) composerObject;
        ((Integer) changed).intValue();
        float gutter = VoiceTranscriptionSheetKt.getGuidelineGutter();
        // The stored changedFlags, with its lowest bit set and normalised by updateChangedFlags,
        // is the only flags value TranscriptRow_V_9fs2A receives.
        int updateChangedFlags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
        VoiceTranscriptionSheetKt.TranscriptRow_V_9fs2A(this.voiceSentence, this.text, this.stateArrayList, this.mainViewModel, this.planetViewModel, this.timestamp, this.dynamicLayout, composer, updateChangedFlags);
        return Unit.INSTANCE;
    }
}
