/*
 * Click callbacks for bottom-sheet content, with kind choosing among three bodies: toggling voice
 * playback of one sentence, opening a game catalog detail, and reloading a Square. The five Object
 * fields are typed only by the constructor that set them, and invoke casts them back per kind. The
 * enabled flag is the one value every body reads to choose between two behaviours. Each body
 * returns Unit and reports results only through the MutableState objects, view-model calls and
 * callbacks it was given.
 */
package com.dalbenex.eltatec.ui.component.main.bottomsheet;

import android.content.Context;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback;
import com.dalbenex.eltatec.ui.component.common.voice.VoiceSentence;
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel_ExperienceKt;
import com.eltatec.ui.component.main.screen.WikiContentsLambda;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SheetCallbackAction implements Function0 {
    // Selects which callback body runs; the captured values depend on it
    public final int kind;
    public final boolean enabled;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;

    /**
     * Kind 0; when end is non-null it overrides the sentence's own end time.
     */
    public SheetCallbackAction(String audioSource, Context context, boolean enabled, String trackKey, VoiceSentence voiceSentence, Double end) {
        this.kind = 0;
        this.first = audioSource;
        this.second = context;
        this.enabled = enabled;
        this.third = trackKey;
        this.fourth = voiceSentence;
        this.fifth = end;
    }

    /**
     * Kind 2; the view model is stored in first and the two states in third and fourth, not in
     * argument order.
     */
    public SheetCallbackAction(MutableState messageState, MutableState loadingState, Square square, MainViewModel mainViewModel, Function0 onComplete, boolean enabled) {
        this.kind = 2;
        this.enabled = enabled;
        this.first = mainViewModel;
        this.second = square;
        this.third = messageState;
        this.fourth = loadingState;
        this.fifth = onComplete;
    }

    /**
     * Kind 1; selectedDetail receives gameCatalogDetail only on the path where enabled is false.
     */
    public SheetCallbackAction(Function0 dismiss, boolean enabled, Function0 onEnabled, PlanetViewModel planetViewModel, GameCatalogDetail gameCatalogDetail, MutableState selectedDetail) {
        this.kind = 1;
        this.first = dismiss;
        this.enabled = enabled;
        this.second = onEnabled;
        this.third = planetViewModel;
        this.fourth = gameCatalogDetail;
        this.fifth = selectedDetail;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        boolean enabled = this.enabled;
        Object fifth = this.fifth;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                String audioSource = (String) first;
                Context context = (Context) second;
                String trackKey = (String) third;
                VoiceSentence voiceSentence = (VoiceSentence) fourth;
                Double end = (Double) fifth;
                float guidelineGutter = VoiceTranscriptionSheetKt.getGuidelineGutter();
                // A null audio source makes the click do nothing, with no sound cue. Otherwise
                // voiceSentence must be non-null, because its times are read.
                if (audioSource != null) {
                    SemanticInterfaceSounds.play(context, enabled ? InterfaceSoundCue.ToggleOff : InterfaceSoundCue.ToggleOn);
                    // The track's end is end when given; otherwise it is the sentence end only if
                    // that lies after the start, and null if not. For example, start 2.0 and end
                    // 5.5 give 5.5, while start 3.0 and end 0.0 give null.
                    VoicePlayback.INSTANCE.toggle(context, new VoicePlayback.Track(trackKey, audioSource, voiceSentence.getStart(), end != null ? end : voiceSentence.getEnd() > voiceSentence.getStart() ? Double.valueOf(voiceSentence.getEnd()) : null));
                }
                return Unit.INSTANCE;
            case 1:
                Function0 dismiss = (Function0) first;
                Function0 onEnabled = (Function0) second;
                PlanetViewModel planetViewModel = (PlanetViewModel) third;
                GameCatalogDetail gameCatalogDetail = (GameCatalogDetail) fourth;
                MutableState selectedDetail = (MutableState) fifth;
                // Dismiss runs first in both branches, before the follow-up callback or state
                // change.
                dismiss.invoke();
                if (enabled) {
                    onEnabled.invoke();
                } else {
                    ExperiencePurchasePhase experiencePurchasePhase = planetViewModel.getExperiencePurchasePhase();
                    // The server refresh is skipped only while the purchase phase is ORDERING or
                    // PAYING; every other phase, including null, triggers it.
                    if (experiencePurchasePhase != ExperiencePurchasePhase.ORDERING && experiencePurchasePhase != ExperiencePurchasePhase.PAYING) {
                        PlanetViewModel_ExperienceKt.refreshDockLinkedEntitlementsFromServer(planetViewModel);
                    }
                    // The detail is stored whether or not the refresh ran.
                    selectedDetail.setValue(gameCatalogDetail);
                }
                return Unit.INSTANCE;
            default:
                MainViewModel mainViewModel = (MainViewModel) first;
                Square square = (Square) second;
                MutableState messageState = (MutableState) third;
                MutableState loadingState = (MutableState) fourth;
                Function0 onComplete = (Function0) fifth;
                // The previous message is cleared and loading is set before fetchSquare is called,
                // so both states are already updated when the fetch starts.
                messageState.setValue(null);
                loadingState.setValue(Boolean.TRUE);
                // Completion callback handed to fetchSquare, built from onComplete and
                // loadingState.
                WikiContentsLambda wikiContentsLambda = new WikiContentsLambda(onComplete, loadingState, 0);
                // The two calls differ only in their boolean argument, which always equals
                // enabled.
                if (enabled) {
                    mainViewModel.fetchSquare(square.getId(), true, wikiContentsLambda);
                } else {
                    mainViewModel.fetchSquare(square.getId(), false, wikiContentsLambda);
                }
                return Unit.INSTANCE;
        }
    }
}
