/*
 * Tap handler for a post marker. Nothing happens while the MapTransitionItem is being removed. If
 * the marker is already selected, the tap opens the square owner's profile through MainViewModel.
 * Otherwise it fires an Impact haptic on the given Context, asks PlanetViewModel to select the
 * square by id, then loads that square's content by its content code. The only difference between
 * kind 0 and the other kinds is that the others also play the Open interface sound after the
 * haptic.
 */
package com.eltatec.ui.component.main.screen;

import android.content.Context;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.utils.FcHapticFeedback;
import com.dalbenex.eltatec.utils.HapticUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class PlanetMarkerClickAction implements Function0 {
    // Selects which action invoke() runs; the default one also plays a sound.
    public final int kind;
    /**
     * Checked on every tap. While isRemoving() is true, the tap is dropped.
     */
    public final MapTransitionItem item;
    /**
     * isSelected() is read at tap time, so the same action switches between selecting and opening
     * the profile as the selection changes.
     */
    public final PlanetPostMarkerState markerState;
    public final MainViewModel mainViewModel;
    /**
     * Supplies the user code for the profile path, and the id and content code for the select
     * path.
     */
    public final Square square;
    public final Context context;
    public final PlanetViewModel planetViewModel;

    public PlanetMarkerClickAction(MapTransitionItem mapPostItem, PlanetPostMarkerState state, MainViewModel mainViewModel, Square square, Context context, PlanetViewModel planetViewModel, int i) {
        // Any value except 0 takes the branch that adds the sound.
        this.kind = i;
        this.item = mapPostItem;
        this.markerState = state;
        this.mainViewModel = mainViewModel;
        this.square = square;
        this.context = context;
        this.planetViewModel = planetViewModel;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                if (!this.item.isRemoving()) {
                    boolean isSelected = this.markerState.isSelected();
                    Square square = this.square;
                    // A tap on the selected marker opens the owner's profile without haptics. Any
                    // other marker gives haptic feedback, then selects the square and loads its
                    // content.
                    if (isSelected) {
                        String userCode = square.getUserCode();
                        MainViewModel mainViewModel = this.mainViewModel;
                        mainViewModel.openUserProfile(userCode);
                    } else {
                        FcHapticFeedback feedback = FcHapticFeedback.Impact;
                        Context context = this.context;
                        HapticUtilsKt.performHaptic(context, feedback);
                        PlanetViewModel planetViewModel = this.planetViewModel;
                        int postId = square.getId();
                        // selectSquare is called before loadContent, and both use the same square.
                        planetViewModel.selectSquare(postId);
                        planetViewModel.loadContent(square.getContentCode());
                    }
                }
                return Unit.INSTANCE;
            default:
                if (!this.item.isRemoving()) {
                    boolean isSelected = this.markerState.isSelected();
                    Square square = this.square;
                    if (isSelected) {
                        String userCode = square.getUserCode();
                        MainViewModel mainViewModel = this.mainViewModel;
                        mainViewModel.openUserProfile(userCode);
                    } else {
                        FcHapticFeedback feedback = FcHapticFeedback.Impact;
                        Context context = this.context;
                        HapticUtilsKt.performHaptic(context, feedback);
                        // The getClass() call only forces a null check on the shared instance.
                        // play is then called statically with the same Context used for the
                        // haptic.
                        SemanticInterfaceSounds.INSTANCE.getClass();
                        SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open);
                        PlanetViewModel planetViewModel = this.planetViewModel;
                        int postId = square.getId();
                        planetViewModel.selectSquare(postId);
                        planetViewModel.loadContent(square.getContentCode());
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
