/*
 * Click handler for a sheet that hides it by writing false into visibleState in every branch, then
 * does one follow-up on MainViewModel chosen by variant. Variant 0 reports the content-create
 * dismissal, and 1 starts a smart upload. Variant 2 may reapply the composer's known editing
 * state, and any other value raises a square detail save request. The state write comes first in
 * each branch, so the sheet is closed even when variant 2 skips its follow-up.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.ComposerSession;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.MainViewModel_ContactKt;
import com.dalbenex.eltatec.ui.component.main.MainViewModel_SmartUploadHelperKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DismissSheetAction implements Function0 {
    // Selects which call site this instance serves.
    public final int variant;
    public final MainViewModel viewModel;
    public final MutableState visibleState;

    public DismissSheetAction(MainViewModel viewModel, MutableState visibleState, int variant) {
        this.variant = variant;
        this.viewModel = viewModel;
        this.visibleState = visibleState;
    }

    @Override
    public final Object invoke() {
        int variant = this.variant;
        MutableState visibleState = this.visibleState;
        MainViewModel viewModel = this.viewModel;
        // Values outside 0 to 2, such as 7, fall to the default branch and request the save.
        switch (variant) {
            case 0:
                visibleState.setValue(Boolean.FALSE);
                viewModel.onContentCreateDismissed();
                return Unit.INSTANCE;
            case 1:
                visibleState.setValue(Boolean.FALSE);
                MainViewModel_SmartUploadHelperKt.startSmartUpload(viewModel);
                return Unit.INSTANCE;
            case 2:
                {
                    visibleState.setValue(Boolean.FALSE);
                    ComposerSession session = viewModel.getComposerSession();
                    // The draft the server last reported is applied again only when it can be
                    // opened (known, and no publish, upload or update running); otherwise the
                    // sheet just closes.
                    if (session.getCanOpenFromKnownEditingState()) {
                        // The known state is reapplied together with the list from
                        // filterNonRobotContacts, read from the view model at click time rather
                        // than at construction.
                        session.applyEditState(session.getKnownEditingState(), MainViewModel_ContactKt.filterNonRobotContacts(viewModel));
                    }
                    return Unit.INSTANCE;
                }
            default:
                visibleState.setValue(Boolean.FALSE);
                viewModel.setSquareDetailSaveRequest(true);
                return Unit.INSTANCE;
        }
    }
}
