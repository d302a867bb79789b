/*
 * Click handlers for notification actions, square feed reactions, experience purchase dialogs,
 * check-in taps and map pins, picked by kind. Each constructor stores its arguments into seven
 * shared Object fields and invoke casts them back by kind, so a field's meaning depends on the
 * kind: the same slot holds a MainViewModel in one kind and a CheckinDetail in another. The first
 * constructor sets kind 2, the map constructor 5, the purchase constructor 3, the check-in
 * constructor 4, and the Serializable constructor takes kind from its caller.
 */
package com.eltatec.ui.component.main.screen;

import android.app.Activity;
import android.content.Context;

import androidx.activity.ComponentActivity;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.snapshots.SnapshotStateList;

import com.dalbenex.eltatec.data.model.UserInterest;
import com.dalbenex.eltatec.data.model.websocket.CheckinDetail;
import com.dalbenex.eltatec.data.model.websocket.GameCatalogDetail;
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse;
import com.dalbenex.eltatec.data.model.websocket.HomeNotification;
import com.dalbenex.eltatec.ui.component.main.ExperiencePurchasePhase;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.screen.SquareFeedPageLambdaKt;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.main.PlanetViewModel_ExperienceKt;
import com.dalbenex.eltatec.ui.component.theme.InterfaceSoundCue;
import com.dalbenex.eltatec.ui.component.theme.SemanticInterfaceSounds;
import com.dalbenex.eltatec.ui.component.theme.SoundEffectKt;
import com.dalbenex.eltatec.utils.FcHapticFeedback;
import com.dalbenex.eltatec.utils.HapticUtilsKt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.properties.ReadWriteProperty;

import kotlinx.coroutines.CoroutineScope;

public final class SquareButtonClick implements Function0 {
    // Selects which click handler invoke() runs.
    public final int kind;
    /**
     * The seven slots below carry no fixed type; read the constructor for a kind to know what each
     * one holds before changing a cast in invoke.
     */
    public final Object primary;
    public final Object secondary;
    public final Object tertiary;
    public final Object callback;
    public final Object state;
    public final Object counter;
    public final Object payload;

    public SquareButtonClick(GridContentResponse gridContentResponse, SnapshotStateList snapshotStateList, ComponentActivity activity, Function1 function1, MutableIntState mutableIntState, MutableIntState mutableIntState2, ReadWriteProperty property) {
        this.kind = 2;
        this.primary = gridContentResponse;
        this.secondary = snapshotStateList;
        this.tertiary = activity;
        this.callback = function1;
        this.state = mutableIntState;
        this.counter = mutableIntState2;
        this.payload = property;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                {
                    ArrayList choices = (ArrayList) this.primary;
                    MainViewModel mainViewModel = (MainViewModel) this.secondary;
                    PlanetViewModel planetViewModel = (PlanetViewModel) this.tertiary;
                    CoroutineScope coroutineScope = (CoroutineScope) this.state;
                    MutableState mutableState = (MutableState) this.counter;
                    HomeNotification homeNotification = (HomeNotification) this.payload;
                    Function1 function1 = (Function1) this.callback;
                    // With exactly one choice the action runs at once with that choice; with zero
                    // or several it sets the MutableState to true and performs nothing here, so an
                    // empty list never reaches first().
                    if (choices.size() == 1) {
                        HomeNotificationPanelKt.performAction(
                                mainViewModel,
                                planetViewModel,
                                coroutineScope,
                                mutableState,
                                homeNotification,
                                function1,
                                (String) CollectionsKt.first(choices)
                        );
                    } else {
                        mutableState.setValue(Boolean.TRUE);
                    }
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    String choice = (String) this.primary;
                    // Kind 1 runs the same performAction as kind 0 but with the choice string
                    // already known, so no count check is needed.
                    HomeNotificationPanelKt.performAction(
                            (MainViewModel) this.secondary,
                            (PlanetViewModel) this.tertiary,
                            (CoroutineScope) this.state,
                            (MutableState) this.counter,
                            (HomeNotification) this.payload,
                            (Function1) this.callback,
                            choice
                    );
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    GridContentResponse response = (GridContentResponse) this.primary;
                    Collection reactions = (SnapshotStateList) this.secondary;
                    ComponentActivity activity = (ComponentActivity) this.tertiary;
                    Function1 onInterest = (Function1) this.callback;
                    MutableIntState plusCount = (MutableIntState) this.state;
                    MutableIntState reactionCount = (MutableIntState) this.counter;
                    ReadWriteProperty property = (ReadWriteProperty) this.payload;
                    int plusRemaining = response.getSquareContent().getPlusRemaining();
                    // A reaction is accepted only while plusRemaining exceeds the count already
                    // used; with plusRemaining 5 and plusCount 3 the tap is accepted, plusCount
                    // becomes 4 and the strum plays, the next tap takes it to 5 with the plain
                    // Reaction cue, and a further tap is refused.
                    if (plusRemaining > plusCount.getIntValue()) {
                        // Both counters rise before the Pair is built, so the Pair records the new
                        // reactionCount and whether this tap was exactly the fourth.
                        plusCount.setIntValue(plusCount.getIntValue() + 1);
                        reactionCount.setIntValue(reactionCount.getIntValue() + 1);
                        boolean reachedFour = plusCount.getIntValue() == 4;
                        reactions.add(new Pair<>(Integer.valueOf(reactionCount.getIntValue()), Boolean.valueOf(reachedFour)));
                        if (reachedFour) {
                            SoundEffectKt.playSound(activity, "mandolin-strum.mp3");
                        } else {
                            SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Reaction);
                        }
                        // Each accepted tap reports one interest for the square content's id,
                        // whichever sound played.
                        onInterest.invoke(new UserInterest(null, response.getSquareContent().getId(), 1.0, 1, 1));
                    } else {
                        // A refused tap plays a different sound and turns the blur status off
                        // through the delegated property, leaving both counters unchanged.
                        SoundEffectKt.playSound(activity, "bubble.mp3");
                        SquareFeedPageLambdaKt.setBlurStatus(property, false);
                    }
                    return Unit.INSTANCE;
                }
            case 3:
                {
                    Function0 onDismiss = (Function0) this.primary;
                    ExperiencePurchasePhase phase = (ExperiencePurchasePhase) this.secondary;
                    PlanetViewModel planetViewModel = (PlanetViewModel) this.tertiary;
                    String target = (String) this.state;
                    Function1 onTarget = (Function1) this.callback;
                    Function1 onGame = (Function1) this.counter;
                    GameCatalogDetail detail = (GameCatalogDetail) this.payload;
                    // The dismiss callback runs first in every case, before success handling and
                    // navigation.
                    onDismiss.invoke();
                    // handlePurchaseSuccess runs only for the SUCCESS phase; other phases still
                    // dismiss and navigate.
                    if (phase == ExperiencePurchasePhase.SUCCESS) {
                        PlanetViewModel_ExperienceKt.handlePurchaseSuccess(planetViewModel);
                    }
                    // A non-null target string takes priority; only when it is null does
                    // navigation fall back to the game id from the catalog detail.
                    if (target != null) {
                        onTarget.invoke(target);
                    } else {
                        onGame.invoke(detail.getGameId());
                    }
                    return Unit.INSTANCE;
                }
            case 4:
                {
                    Function0 onEmpty = (Function0) this.primary;
                    PlanetViewModel planetViewModel = (PlanetViewModel) this.tertiary;
                    CheckinDetail detail = (CheckinDetail) this.secondary;
                    // The check-in constructor stores remaining in payload, the tap counter in
                    // callback and the CheckinDetail in secondary, so these casts follow that
                    // layout rather than the field names.
                    Collection taps = (SnapshotStateList) this.state;
                    Context context = (Context) this.counter;
                    MutableIntState remaining = (MutableIntState) this.payload;
                    MutableIntState tapCount = (MutableIntState) this.callback;
                    // Zero or negative remaining hands control to onEmpty without submitting; with
                    // remaining 1, one accepted tap brings it to 0 and the next tap calls onEmpty.
                    if (remaining.getIntValue() <= 0) {
                        onEmpty.invoke();
                    } else if (planetViewModel.getCheckinService().submitCheckinCode(detail.getCheckinCode())) {
                        tapCount.setIntValue(tapCount.getIntValue() + 1);
                        remaining.setIntValue(remaining.getIntValue() - 1);
                        taps.add(Integer.valueOf(tapCount.getIntValue()));
                        // Sounds need an Activity, so a Context that is not one skips them while
                        // the counters still update.
                        Activity activity = context instanceof Activity ? (Activity) context : null;
                        if (activity != null) {
                            // As in the reaction handler, only the fourth accepted tap plays the
                            // strum and every other tap plays the Reaction cue.
                            if (tapCount.getIntValue() == 4) {
                                SoundEffectKt.playSound(activity, "mandolin-strum.mp3");
                            } else {
                                SemanticInterfaceSounds.play(activity, InterfaceSoundCue.Reaction);
                            }
                        }
                    }
                    return Unit.INSTANCE;
                }
            default:
                {
                    MapTransitionItem item = (MapTransitionItem) this.primary;
                    Context context = (Context) this.secondary;
                    PlanetPostLayout.Pack pack = (PlanetPostLayout.Pack) this.state;
                    Function1 onOpening = (Function1) this.callback;
                    PlanetViewModel planetViewModel = (PlanetViewModel) this.tertiary;
                    CheckinDetail detail = (CheckinDetail) this.payload;
                    // A pin whose transition item is being removed ignores the click entirely,
                    // with no haptic or sound.
                    if (!item.isRemoving()) {
                        HapticUtilsKt.performHaptic(context, FcHapticFeedback.Impact);
                        PlanetPostLayout.Opening opening = pack.getOpening();
                        // A pack with an Opening delegates to onOpening; otherwise the check-in is
                        // selected before openCheckin is called with its code.
                        if (opening != null) {
                            onOpening.invoke(opening);
                        } else {
                            SemanticInterfaceSounds.play(context, InterfaceSoundCue.Open);
                            planetViewModel.selectCheckin(detail);
                            planetViewModel.openCheckin(detail.getCheckinCode());
                        }
                    }
                    return Unit.INSTANCE;
                }
        }
    }

    /**
     * Builds the kind 5 map-pin handler; the PlanetViewModel goes into tertiary and the pack into
     * state, matching the casts in the default branch.
     */
    public SquareButtonClick(MapTransitionItem mapTransitionItem, Context context, PlanetPostLayout.Pack pack, Function1 function1, BoxScopeInstance boxScopeInstance, PlanetViewModel planetViewModel, CheckinDetail checkinDetail) {
        this.kind = 5;
        this.primary = mapTransitionItem;
        this.secondary = context;
        this.state = pack;
        this.callback = function1;
        this.counter = boxScopeInstance;
        this.tertiary = planetViewModel;
        this.payload = checkinDetail;
    }

    /**
     * Stores kind as given; invoke expects an ArrayList of strings in primary for kind 0 and a
     * String for kind 1.
     */
    public SquareButtonClick(Serializable serializable, MainViewModel mainViewModel, PlanetViewModel planetViewModel, CoroutineScope coroutineScope, MutableState mutableState, HomeNotification homeNotification, Function1 function1, int i) {
        this.kind = i;
        this.primary = serializable;
        this.secondary = mainViewModel;
        this.tertiary = planetViewModel;
        this.state = coroutineScope;
        this.counter = mutableState;
        this.payload = homeNotification;
        this.callback = function1;
    }

    public SquareButtonClick(Function0 function0, ExperiencePurchasePhase experiencePurchasePhase, PlanetViewModel planetViewModel, String str, Function1 function1, Function1 function12, GameCatalogDetail gameCatalogDetail) {
        this.kind = 3;
        this.primary = function0;
        this.secondary = experiencePurchasePhase;
        this.tertiary = planetViewModel;
        this.state = str;
        this.callback = function1;
        this.counter = function12;
        this.payload = gameCatalogDetail;
    }

    public SquareButtonClick(Function0 function0, PlanetViewModel planetViewModel, CheckinDetail checkinDetail, SnapshotStateList snapshotStateList, Context context, MutableIntState mutableIntState, MutableIntState mutableIntState2) {
        this.kind = 4;
        this.primary = function0;
        this.tertiary = planetViewModel;
        this.secondary = checkinDetail;
        this.state = snapshotStateList;
        this.counter = context;
        this.payload = mutableIntState;
        this.callback = mutableIntState2;
    }
}
