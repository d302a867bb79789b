/*
 * Runs one of two deferred actions, picked by variant. Variant 0 reports a ChatRtcEvent.Error
 * carrying id through the runtime's onEvent callback. Variant 1 reads BaristaSpeaker's guide lines
 * aloud through its shared TextToSpeech, working on state held statically in BaristaSpeaker:
 * sessionCounter decides whether the request is still current, guideLines supplies the text, and
 * utteranceTexts and activeUtterances record each queued utterance under an id built from the
 * session and the line index. The speaker is reset when the language cannot be set or when nothing
 * remains active after queuing.
 */
package com.dalbenex.eltatec.ui.component.chat;

import android.content.Context;
import android.os.Bundle;
import android.os.LocaleList;
import android.speech.tts.TextToSpeech;

import com.dalbenex.eltatec.ui.component.common.barista.BaristaLine;
import com.dalbenex.eltatec.ui.component.common.barista.BaristaSpeaker;
import com.dalbenex.eltatec.ui.component.theme.AppSoundPolicy;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Locale;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class BaristaSpeakAction implements Function0 {
    public final int variant;
    public final int id;
    /**
     * Holds a ChatRtcRuntime for variant 0 and a Context for variant 1. invoke casts it by
     * variant, so the constructor chosen fixes both.
     */
    public final Object target;

    public BaristaSpeakAction(ChatRtcRuntime chatRtcRuntime, int requestId) {
        this.variant = 0;
        target = chatRtcRuntime;
        id = requestId;
    }

    public BaristaSpeakAction(int eventId, Context context) {
        this.variant = 1;
        this.id = eventId;
        this.target = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                ((ChatRtcRuntime) target).onEvent.invoke(new ChatRtcEvent.Error(id));
                return Unit.INSTANCE;
            default:
                int i = this.id;
                Context context = (Context) this.target;
                BaristaSpeaker baristaSpeaker = BaristaSpeaker.INSTANCE;
                // Speaks only when id still equals the current sessionCounter. A request from an
                // older session falls through and returns without touching the engine.
                if (i == BaristaSpeaker.sessionCounter) {
                    baristaSpeaker.getClass();
                    Set activeUtterances = BaristaSpeaker.activeUtterances;
                    TextToSpeech textToSpeech = BaristaSpeaker.tts;
                    if (textToSpeech != null) {
                        // Uses the first locale of the current configuration, and falls back to
                        // the JVM default when that entry is null.
                        LocaleList locales = context.getResources().getConfiguration().getLocales();
                        Locale locale = locales.get(0);
                        if (locale == null) {
                            locale = Locale.getDefault();
                        }
                        // TextToSpeech.setLanguage returns a negative code when the language is
                        // unsupported or its data is missing. In that case nothing is queued and
                        // the speaker is reset.
                        if (textToSpeech.setLanguage(locale) < 0) {
                            baristaSpeaker.reset();
                        } else {
                            AppSoundPolicy.INSTANCE.getClass();
                            // A ringer that is not in normal mode gives volume 0, so lines are
                            // still queued but play silently.
                            float f = AppSoundPolicy.INSTANCE.isRingerNotNormal(context) ? 0.0f : 1.0f;
                            int i2 = 0;
                            // Queue every line, each followed by a short silent pause
                            for (Object obj : BaristaSpeaker.guideLines) {
                                int i3 = i2 + 1;
                                // The index becomes negative only if the counter overflows int,
                                // and the Kotlin helper reports that by throwing.
                                if (i2 < 0) {
                                    CollectionsKt.throwIndexOverflow();
                                    throw null;
                                }
                                BaristaLine baristaLine = (BaristaLine) obj;
                                String str = i + ":" + i2;
                                String resolveText = BaristaSpeaker.resolveText(baristaLine, context);
                                // Text and id are recorded before speak is called. If speak
                                // rejects the line, both entries are removed again in the else
                                // branch.
                                BaristaSpeaker.utteranceTexts.put(str, resolveText);
                                activeUtterances.add(str);
                                Bundle bundle = new Bundle();
                                bundle.putFloat("volume", f);
                                Unit unit = Unit.INSTANCE;
                                // Queue mode 1 is QUEUE_ADD, which appends after anything already
                                // queued; a return of 0 is the SUCCESS code.
                                if (textToSpeech.speak(resolveText, 1, bundle, str) == 0) {
                                    // Each accepted line is followed by 150 ms of silence under
                                    // its own pause id, and that id is not added to
                                    // activeUtterances.
                                    textToSpeech.playSilentUtterance(150L, 1, i + ":pause:" + i2);
                                    i2 = i3;
                                } else {
                                    activeUtterances.remove(str);
                                    BaristaSpeaker.utteranceTexts.remove(str);
                                    i2 = i3;
                                }
                            }
                            // The speaker is reset when the set is empty after the loop. This
                            // happens, for example, when guideLines was empty or every line was
                            // rejected and nothing else was pending.
                            if (activeUtterances.isEmpty()) {
                                baristaSpeaker.reset();
                            }
                        }
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
