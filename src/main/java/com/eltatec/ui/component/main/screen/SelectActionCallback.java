/*
 * Menu action handler for one post. Each branch first closes the menu by writing false into
 * menuState, then calls MainViewModel with postId. Variant 0 edits, 1 deletes, 2 reports and any
 * other value shares. Edit and share first turn the id into a post with resolvePost, while delete
 * and report pass the id itself.
 */
package com.eltatec.ui.component.main.screen;

import androidx.compose.runtime.MutableState;

import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SelectActionCallback implements Function0 {
    // Selects which menu action this instance performs.
    public final int variant;
    public final MainViewModel viewModel;
    /**
     * The key every action uses. It is resolved to a post only at click time, in branch 0 and the
     * default branch.
     */
    public final String postId;
    public final MutableState menuState;

    public SelectActionCallback(MainViewModel viewModel, String postId, MutableState menuState, int variant) {
        this.variant = variant;
        this.viewModel = viewModel;
        this.postId = postId;
        this.menuState = menuState;
    }

    @Override
    public final Object invoke() {
        int variant = this.variant;
        MutableState menuState = this.menuState;
        String postId = this.postId;
        MainViewModel viewModel = this.viewModel;
        switch (variant) {
            case 0:
                {
                    menuState.setValue(Boolean.FALSE);
                    // The edit target is set before openActivityPanel, so it is already in place
                    // when the Create page is opened with true.
                    viewModel.setEditTarget(viewModel.resolvePost(postId));
                    viewModel.openActivityPanel(ActivityPanelPage.Create.INSTANCE, true);
                    return Unit.INSTANCE;
                }
            case 1:
                {
                    menuState.setValue(Boolean.FALSE);
                    viewModel.deletePost(postId);
                    return Unit.INSTANCE;
                }
            case 2:
                {
                    menuState.setValue(Boolean.FALSE);
                    viewModel.reportPost(postId);
                    return Unit.INSTANCE;
                }
            // Values beyond 2, such as 5, also share.
            default:
                {
                    menuState.setValue(Boolean.FALSE);
                    viewModel.sharePost(viewModel.resolvePost(postId));
                    return Unit.INSTANCE;
                }
        }
    }
}
