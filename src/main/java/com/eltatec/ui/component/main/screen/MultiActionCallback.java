/*
 * Runs one of three actions chosen by variant: opening or selecting a chat channel, toggling voice
 * playback for an audio wiki segment, or setting the system bar icon appearance from the solar
 * phase. The general constructor takes untyped first, second and extra values, which invoke casts
 * back per variant. The four-argument constructor builds the channel variant with typed arguments.
 */
package com.eltatec.ui.component.main.screen;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import com.dalbenex.eltatec.data.model.Channel;
import com.dalbenex.eltatec.data.model.User;
import com.dalbenex.eltatec.data.model.WikiSegment;
import com.dalbenex.eltatec.ui.component.common.voice.VoicePlayback;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.ui.component.theme.SolarPhase;

import java.io.Serializable;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MultiActionCallback implements Function0 {
    public final int variant;
    public final boolean flag;
    /**
     * The general constructor casts its extra argument to Serializable, so any value passed there
     * must implement it or construction throws. invoke then casts it to User, String or SolarPhase
     * depending on the variant.
     */
    public final Serializable extra;

    public final Object first;
    public final Object second;

    public MultiActionCallback(Object first, Object second, boolean flag, Object extra, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.flag = flag;
        this.extra = (Serializable) extra;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0: {
                MainViewModel mainViewModel = (MainViewModel) this.first;
                Channel channel = (Channel) this.second;
                User user = (User) this.extra;
                // flag true selects the existing channel. flag false opens a channel with the
                // user, labelled with the user's nickname followed by the channel name.
                if (this.flag) {
                    mainViewModel.selectChannel(channel, false);
                } else {
                    mainViewModel.openUserChannel(user.getUserCode(), user.getAvatarImageUrl(), channel.getChannelCode(), user.getNickname() + "" + channel.getChannelName());
                }
                return Unit.INSTANCE;
            }
            case 1: {
                WikiSegment wikiSegment = (WikiSegment) this.first;
                Context context = (Context) this.second;
                // Segments that are not audio do nothing, not even the sound cue.
                if (wikiSegment.isAudio()) {
                    // A set flag plays the toggle-off cue, otherwise the toggle-on cue, before
                    // playback is toggled.
                    InterfaceSoundCue interfaceSoundCue = this.flag ? InterfaceSoundCue.ToggleOff : InterfaceSoundCue.ToggleOn;
                    SemanticInterfaceSounds.play(context, interfaceSoundCue);
                    VoicePlayback voicePlayback = VoicePlayback.INSTANCE;
                    String audioUrl = wikiSegment.getAudioUrl();
                    // A missing audio URL is replaced before the Track is built, so the Track
                    // never receives null here.
                    if (audioUrl == null) {
                        audioUrl = "";
                    }
                    voicePlayback.toggle(context, new VoicePlayback.Track((String) this.extra, audioUrl, 0.0, null));
                }
                return Unit.INSTANCE;
            }
            default:
                Activity activity = (Activity) this.first;
                View view = (View) this.second;
                SolarPhase solarPhase = (SolarPhase) this.extra;
                // A null activity or window skips the bar update entirely.
                if (activity != null) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        WindowInsetsControllerCompat windowInsetsControllerCompat = new WindowInsetsControllerCompat(window, view);
                        // Light bar appearance is requested only when flag is false and the phase
                        // is not dark. Because || short-circuits, isDark is not called when flag
                        // is true.
                        windowInsetsControllerCompat.setAppearanceLightStatusBars((this.flag || solarPhase.isDark()) ? false : true);
                        windowInsetsControllerCompat.setAppearanceLightNavigationBars((this.flag || solarPhase.isDark()) ? false : true);
                    }
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * Typed shortcut for variant 0, storing the view model, channel and user in first, second and
     * extra.
     */
    public MultiActionCallback(boolean flag, MainViewModel mainViewModel, Channel channel, User user) {
        this.variant = 0;
        this.flag = flag;
        this.first = mainViewModel;
        this.second = channel;
        this.extra = user;
    }
}
