/*
 * Replays either FoldableChatText_sW7UJKQ or StaticTextPart_2cKMElQ with a new Composer. The
 * constructor used fixes which one: the fold overload sets flags to 0 and the style overload sets
 * flags to 1. Both overloads reuse the same three Object fields with different meanings. The
 * private invoke methods cast the fields back according to the meaning their flags value implies.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.text.TextStyle;
import androidx.compose.ui.text.font.FontFamily;
import androidx.compose.ui.text.style.TextAlign;

import com.dalbenex.eltatec.ui.component.common.AnimatedNumericTextKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class ChatTextLambda implements Function2 {
  public final String text$inlined;
  public final long color$inlined;
  public final Object content$inlined;
  public final Object font$inlined;
  public final Object align$inlined;
  public final int $changed$inlined;
  // 选择要重新调用的可组合函数。
  public final int flags;

  public ChatTextLambda(
      String text, long color, TextStyle content, FontFamily font, TextAlign align, int changedFlags) {
    // In the style overload, content$inlined holds the TextStyle, font$inlined the FontFamily and
    // align$inlined the TextAlign, matching the casts in invoke$1.
    this.flags = 1;
    this.text$inlined = text;
    this.color$inlined = color;
    this.content$inlined = content;
    this.font$inlined = font;
    this.align$inlined = align;
    this.$changed$inlined = changedFlags;
  }

  public ChatTextLambda(
      String text, long color, ChatFold fold, String actionText, Function0 onClickFold, int changedFlags) {
    this.flags = 0;
    this.text$inlined = text;
    this.color$inlined = color;
    // In this overload the fields are cross-wired: the fold goes into font$inlined, the action
    // text into content$inlined and the click callback into align$inlined. This matches the casts
    // in invoke$0.
    this.font$inlined = fold;
    this.content$inlined = actionText;
    this.align$inlined = onClickFold;
    this.$changed$inlined = changedFlags;
  }

  private final Object invoke$0(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    ChatFold fold = (ChatFold) this.font$inlined;
    String actionText = (String) this.content$inlined;
    Function0 onClickFold = (Function0) this.align$inlined;
    // The single changed word gets the forced bit and is re-encoded, e.g. stored 8 becomes
    // updateChangedFlags(9).
    ChatFoldKt.FoldableChatText_sW7UJKQ(this.text$inlined, this.color$inlined, fold, actionText,
        onClickFold, composer, RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  private final Object invoke$1(Object p1, Object p2) {
    Composer composer = (Composer) p1;
    ((Integer) p2).intValue();
    AnimatedNumericTextKt.StaticTextPart_2cKMElQ(
        this.text$inlined,
        this.color$inlined,
        (TextStyle) this.content$inlined,
        (FontFamily) this.font$inlined,
        (TextAlign) this.align$inlined,
        composer,
        RecomposeScopeImplKt.updateChangedFlags(this.$changed$inlined | 1));
    return Unit.INSTANCE;
  }

  @Override
  public final Object invoke(Object p1, Object p2) {
    // Any flags value other than 0, including the 1 set by the style overload, goes to
    // StaticTextPart.
    switch (this.flags) {
      case 0:
        return invoke$0(p1, p2);
      default:
        return invoke$1(p1, p2);
    }
  }
}
