/*
 * Deferred task that writes one clamped audio level into the call speech state held by a
 * ChatRtcRuntime. It first checks that callId is still the current session generation. It then
 * locks the CallSpeechState and rechecks the runtime, active call, enablement and session id. If
 * all checks pass, it replaces the snapshot in the MutableStateFlow with a copy carrying the new
 * level on the local or the remote side.
 */
package com.dalbenex.eltatec.ui.component.chat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import kotlinx.coroutines.flow.MutableStateFlow;

public final class SpeechVolumeUpdater implements Function0 {
  public final ChatRtcRuntime runtime$inlined;
  public final long callId$inlined;
  public final boolean isInput$inlined;
  public final int level$inlined;
  public final long $sessionId$inlined;

  public SpeechVolumeUpdater(
      ChatRtcRuntime runtime,
      long callId,
      boolean isInput,
      int level,
      long sessionId) {
    this.runtime$inlined = runtime;
    this.callId$inlined = callId;
    this.isInput$inlined = isInput;
    this.level$inlined = level;
    this.$sessionId$inlined = sessionId;
  }

  private final Object invoke$0() {
    ChatRtcRuntime runtime = this.runtime$inlined;
    long callId = this.callId$inlined;
    boolean isInput = this.isInput$inlined;
    int level = this.level$inlined;
    long sessionId = this.$sessionId$inlined;
    // A stale callId from an older generation makes the task return without touching the state.
    if (runtime.getSessionGeneration().isCurrentGeneration(callId)) {
      CallSpeechState speechState = runtime.getSpeech();
      // The lock keeps the checks and the read-copy-write of the snapshot together. Another writer
      // that also locks this object cannot change the snapshot in between.
      synchronized (speechState) {
        // 仅当语音状态仍属于同一运行时、通话与会话且已启用时才写入电平。
        if (speechState.getRuntime() == runtime && speechState.getActiveSessionId() == callId &&
            speechState.getStateFlow().getValue().getEnabled() &&
            sessionId == speechState.getStateFlow().getValue().getSessionId()) {
          // Levels are forced into 0..255, e.g. 300 becomes 255 and -4 becomes 0.
          int clamped = RangesKt.coerceIn(level, 0, 255);
          MutableStateFlow<CallSpeechSnapshot> stateFlow = speechState.getStateFlow();
          CallSpeechSnapshot value = stateFlow.getValue();
          // When isInput is true, the local level is replaced and the remote one kept; when false,
          // the remote level is replaced and the local one kept. Enabled and sessionId are always
          // carried over.
          stateFlow.setValue(isInput
              ? value.copy(value.getEnabled(), clamped, value.getRemote(), value.getSessionId())
              : value.copy(value.getEnabled(), value.getLocal(), clamped, value.getSessionId()));
        }
      }
    }
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke() {
    return invoke$0();
  }
}
