/*
 * Runnable that performs one of several teardown steps for a voice take, chosen by the kind passed
 * to the constructor. Kind 0 cancels the take and removes its output file, kinds 1 and 2 release
 * the speech recognizer and clear the field, and any other kind runs a stored no-argument
 * function. Whatever a step throws, checked or not, is rethrown unchanged through sneakyThrow.
 */
package com.dalbenex.eltatec.ui.component.common.voice;

import android.speech.SpeechRecognizer;

import java.io.File;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class VoiceTakeCleanupTask implements Runnable {
    public final /* synthetic */ int kind;
    /**
     * A VoiceTake for kinds 0 to 2 and a Function0 for any other kind; run casts without checking,
     * so the caller must pair target and kind correctly.
     */
    public final /* synthetic */ Object target;

    public /* synthetic */ VoiceTakeCleanupTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    VoiceTake voiceTake = (VoiceTake) this.target;
                    VoiceTake.Companion companion = VoiceTake.Companion;
                    // Cancels the take first, so the output file is deleted only afterwards.
                    voiceTake.cancel();
                    // A null outputFile means no file was written, so there is nothing to delete;
                    // the boolean result of delete is ignored.
                    File file = voiceTake.outputFile;
                    if (file != null) {
                        file.delete();
                        return;
                    }
                    return;
                }
                case 1: {
                    VoiceTake voiceTake = (VoiceTake) this.target;
                    SpeechRecognizer speechRecognizer = voiceTake.recognizer;
                    if (speechRecognizer != null) {
                        speechRecognizer.destroy();
                    }
                    // The field is cleared even when it was already null, so running this step a
                    // second time finds null and does not destroy the same recognizer twice.
                    voiceTake.recognizer = null;
                    return;
                }
                case 2: {
                    VoiceTake voiceTake = (VoiceTake) this.target;
                    SpeechRecognizer speechRecognizer = voiceTake.recognizer;
                    if (speechRecognizer != null) {
                        speechRecognizer.destroy();
                    }
                    voiceTake.recognizer = null;
                    return;
                }
                default: {
                    Function0 noop = (Function0) this.target;
                    VoiceTake.Companion companion = VoiceTake.Companion;
                    noop.invoke();
                    return;
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw is never reached; it only closes the catch
            // block under the language's flow rules.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions (e.g. from runBlocking) without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
