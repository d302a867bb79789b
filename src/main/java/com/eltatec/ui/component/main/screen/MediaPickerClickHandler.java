/*
 * Handles a menu click that opens a picker for a composer attachment: mode 0 asks for images and
 * any other mode for videos. Each call first collapses the menu through expanded. Then, unless
 * locked, it asks the view model's MediaSelections for a ticket built from the Composer target and
 * the media kind. Only when a ticket comes back is its id stored in selectedMediaId and the
 * launcher started with a matching MIME filter.
 */
package com.eltatec.ui.component.main.screen;

import androidx.activity.compose.ManagedActivityResultLauncher;
import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.MainViewModel_MediaSelectionKt;
import com.dalbenex.eltatec.ui.component.main.MediaSelectionTarget;
import com.dalbenex.eltatec.ui.component.main.MediaSelections;
import com.dalbenex.eltatec.ui.component.main.SelectedMediaKind;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class MediaPickerClickHandler implements Function0 {
    public final MainViewModel viewModel;
    public final MutableState expanded;
    public final ManagedActivityResultLauncher pickerLauncher;
    public final MutableState selectedMediaId;
    public final boolean locked;
    public final int mode;

    public MediaPickerClickHandler(boolean locked, MainViewModel viewModel, MutableState expanded, ManagedActivityResultLauncher pickerLauncher, MutableState selectedMediaId, int mode) {
        this.mode = mode;
        this.locked = locked;
        this.viewModel = viewModel;
        this.expanded = expanded;
        this.pickerLauncher = pickerLauncher;
        this.selectedMediaId = selectedMediaId;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0: {
            // The menu closes even when locked, so a locked click still dismisses it without
            // starting a selection.
            this.expanded.setValue(false);
            if (!this.locked) {
                MediaSelections mediaSelections = this.viewModel.getMediaSelections$app_release();
                MediaSelectionTarget target = MediaSelectionTarget.Composer;
                SelectedMediaKind mediaKind = SelectedMediaKind.Image;
                // select can return null; in that case neither selectedMediaId nor the launcher is
                // touched.
                MediaSelections.Ticket ticket = mediaSelections.select(MainViewModel_MediaSelectionKt.buildMediaSelectionContext(this.viewModel, target, mediaKind));
                if (ticket != null) {
                    // The id is written before launch, so selectedMediaId already names this
                    // ticket by the time the picker is started.
                    this.selectedMediaId.setValue(ticket.getId());
                    this.pickerLauncher.launch(new String[]{"image/*"});
                }
            }
            return Unit.INSTANCE;        }
            default: {
            this.expanded.setValue(false);
            if (!this.locked) {
                MediaSelections mediaSelections = this.viewModel.getMediaSelections$app_release();
                MediaSelectionTarget target = MediaSelectionTarget.Composer;
                SelectedMediaKind mediaKind = SelectedMediaKind.Video;
                MediaSelections.Ticket ticket = mediaSelections.select(MainViewModel_MediaSelectionKt.buildMediaSelectionContext(this.viewModel, target, mediaKind));
                if (ticket != null) {
                    this.selectedMediaId.setValue(ticket.getId());
                    this.pickerLauncher.launch(new String[]{"video/*"});
                }
            }
            return Unit.INSTANCE;        }
        }
    }
}
