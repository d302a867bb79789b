package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.State;
import androidx.compose.ui.unit.Dp;

import com.dalbenex.eltatec.service.GameLocationService;

import kotlin.jvm.functions.Function0;

/**
 * source is a State holding a Dp for variant 0 and a WebSocketHandler for every other variant;
 * invoke casts by variant.
 */
public final class ConnectionStateProvider implements Function0 {

    public final Object source;

    public final int variant;

    public ConnectionStateProvider(Object source, int variant) {
        this.variant = variant;
        this.source = source;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                return (Dp) ((State) this.source).getValue();
            default:
                // The connection is needed while a session is active, online mode is bound or location service runs
                WebSocketHandler webSocketHandler = (WebSocketHandler) this.source;
                // The checks short-circuit in order. Online mode and the location service flag are
                // read only when no session is active.
                return webSocketHandler.getMainViewModel().isSessionActive()
                        || webSocketHandler.getMainViewModel().isOnlineModeActive()
                        || (Boolean) GameLocationService.Companion.getRunning().getValue();
        }
    }
}
