/*
 * Holds the arguments of one ChatArrivalText call so it can be replayed with a new Composer.
 * invoke casts its first argument to Composer and repeats ChatArrivalText_sW7UJKQ with the stored
 * message, color, arrival, coordinates and visible flag. The stored changed flags are re-encoded
 * on each replay.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.layout.LayoutCoordinates;

import com.dalbenex.eltatec.data.model.Message;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ChatArrivalTextLambda implements Function2 {
  public final Message message;
  public final long color;
  public final ChatMessageArrival arrival;
  public final LayoutCoordinates coordinates;
  public final boolean visible;
  public final int $changed$inlined;

  public ChatArrivalTextLambda(
      Message message,
      long color,
      ChatMessageArrival arrival,
      LayoutCoordinates coordinates,
      boolean visible,
      int changedFlags) {
    this.message = message;
    this.color = color;
    this.arrival = arrival;
    this.coordinates = coordinates;
    this.visible = visible;
    this.$changed$inlined = changedFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    // The first argument must be a Composer and the second a non-null Integer, or the cast or the
    // unboxing throws before the call is made.
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    // The lowest bit is set before updateChangedFlags re-encodes the stored flags. Compose reads
    // that bit as a forced call, so for stored flags 6 the callee receives updateChangedFlags(7).
    ChatMessageArrivalKt.ChatArrivalText_sW7UJKQ(this.message, this.color, this.arrival, this.coordinates,
        this.visible, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    return invoke$0(p1, p2);
  }
}
