/*
 * Bundles one of seven small click or state-change actions into a single no-argument Kotlin
 * function. The mode field, set at construction, picks the action. Each constructor stores its
 * captured values in the shared subject, target and flag fields. invoke casts them back according
 * to mode and then either calls a callback or writes a Compose MutableState, returning Unit in
 * every branch. The four-argument constructor takes mode from its caller, so the subject and state
 * passed must match that mode's branch or the casts in invoke throw ClassCastException.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.data.model.websocket.NearbyUserSummary;
import com.eltatec.ui.component.main.screen.CityExplorerBannerContent;
import com.eltatec.ui.component.main.screen.SquareInteractionFocus;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ChatActionRunner2 implements Function0 {
    /**
     * Selects the branch of invoke; any value other than 0 to 5 reaches the default branch, which
     * treats both subject and target as MutableState holders.
     */
    public final int mode;
    public final Object subject;
    public final Object target;
    public final boolean flag;

    /**
     * Mode 0: subject holds the robot-chat state and target the navigation callback.
     */
    public ChatActionRunner2(ChatRobotState prompt, Function1 onNavigate, boolean showRobotHint) {
        this.mode = 0;
        this.subject = prompt;
        this.target = onNavigate;
        this.flag = showRobotHint;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
                ChatRobotState prompt = (ChatRobotState) this.subject;
                Function1 onNavigate = (Function1) this.target;
                // Navigation happens only outside a robot chat, and the callback receives the
                // inverse of flag, so showRobotHint true passes false.
                if (!prompt.isWithRobot()) {
                    onNavigate.invoke(!flag);
                }
                return Unit.INSTANCE;
            }
            case 1: {
                ChatMenuActions actions = (ChatMenuActions) this.subject;
                MutableState showLabelSheet = (MutableState) this.target;
                // The two outcomes are exclusive: with flag set the label sheet opens and the menu
                // action is skipped.
                if (flag) {
                    showLabelSheet.setValue(Boolean.TRUE);
                } else {
                    actions.invoke();
                }
                return Unit.INSTANCE;
            }
            case 2: {
                CityExplorerBannerContent content = (CityExplorerBannerContent) this.subject;
                MutableState bannerState = (MutableState) this.target;
                // Nothing is written when flag is false, so the banner keeps its previous content.
                if (flag) {
                    bannerState.setValue(content);
                }
                return Unit.INSTANCE;
            }
            case 3: {
                Function1 onOpenChat = (Function1) this.target;
                NearbyUserSummary user = (NearbyUserSummary) this.subject;
                if (flag) {
                    onOpenChat.invoke(user);
                }
                return Unit.INSTANCE;
            }
            case 4: {
                Function2 callback = (Function2) this.subject;
                String dateText = (String) this.target;
                // Mode 4 forwards both captured values with no condition, flag first and then the
                // date text.
                callback.invoke(flag, dateText);
                return Unit.INSTANCE;
            }
            case 5: {
                SquareInteractionFocus focus = (SquareInteractionFocus) this.subject;
                MutableState targetRect = (MutableState) this.target;
                if (flag) {
                    // Buttons and bounds go into one Pair, so readers of targetRect see both
                    // change in a single state write.
                    targetRect.setValue(new Pair(focus.getButtons(), focus.getBounds()));
                }
                return Unit.INSTANCE;
            }
            default: {
                MutableState showDate = (MutableState) this.subject;
                MutableState visibleDate = (MutableState) this.target;
                // visibleDate takes flag only while showDate is false; the unboxing cast needs
                // showDate to hold a non-null Boolean.
                if (!((Boolean) showDate.getValue())) {
                    visibleDate.setValue(flag);
                }
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Mode 4 keeps the callback in subject and the date text in target, the reverse of the
     * parameter order.
     */
    public ChatActionRunner2(String dateText, boolean showDate, Function2 callback) {
        this.mode = 4;
        this.subject = callback;
        this.flag = showDate;
        this.target = dateText;
    }

    /**
     * Used for the modes whose target is a MutableState, that is 1, 2, 5 and the default branch.
     */
    public ChatActionRunner2(boolean flag, Object subject, MutableState state, int mode) {
        this.mode = mode;
        this.flag = flag;
        this.subject = subject;
        this.target = state;
    }

    /**
     * Mode 3: the user is opened in chat only if enabled was true when this action was built.
     */
    public ChatActionRunner2(boolean enabled, Function1 onOpenChat, NearbyUserSummary user) {
        this.mode = 3;
        this.flag = enabled;
        this.target = onOpenChat;
        this.subject = user;
    }
}
