/*
 * One-argument callback that opens a temporary sheet. It sets the visibility state to true and
 * stores a TemporarySheet chosen from the Integer argument. Variant 0 maps codes to the channel
 * selector, voice recorder or text editor. Any other variant maps them to the chat image view or
 * chat report. A non-Integer argument fails the cast before either state changes.
 */
package com.dalbenex.eltatec.ui.component.main;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.navigation.TemporarySheet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SheetSelectionHandler implements Function1 {
    public final int variant;

    public final MutableState visibleState;

    public final MutableState sheetState;

    public SheetSelectionHandler(MutableState visibleState, MutableState sheetState, int variant) {
        this.variant = variant;
        this.visibleState = visibleState;
        this.sheetState = sheetState;
    }

    @Override
    public final Object invoke(Object obj) {
        // Never reassigned, so every branch marks the sheet visible.
        boolean shown = true;
        int intValue;
        switch (this.variant) {
            case 0:
                intValue = ((Integer) obj).intValue();
                // Visibility is set before the sheet content, so an observer can see the flag as
                // true while the previous sheet is still stored.
                this.visibleState.setValue(Boolean.valueOf(shown));
                // 4 opens the channel selector, 5 the voice recorder, anything else the text editor
                this.sheetState.setValue(intValue != 4 ?
                        intValue != 5 ? TemporarySheet.TextEditor.INSTANCE : TemporarySheet.VoiceRecorder.INSTANCE : TemporarySheet.ChannelSelector.INSTANCE);

                return Unit.INSTANCE;

            default:
                intValue = ((Integer) obj).intValue();

                this.visibleState.setValue(Boolean.valueOf(shown));
                // Example: 1 opens ChatImageView; 0, 2 or any other value opens ChatReport.
                this.sheetState.setValue(intValue == 1 ?
                        TemporarySheet.ChatImageView.INSTANCE : TemporarySheet.ChatReport.INSTANCE);

                return Unit.INSTANCE;
        }
    }
}
