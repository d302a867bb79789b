/*
 * Zero-argument callback that hands the square content of a grid response to a caller-supplied
 * consumer, then opens the activity panel on its Create page. Blur is cleared first through the
 * shared blur property, so the panel opens after the feed is unblurred. The variant field is read,
 * but every value takes the same three steps.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.screen.SquareFeedPageLambdaKt;
import com.dalbenex.eltatec.ui.component.main.navigation.ActivityPanelPage;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.properties.ReadWriteProperty;

public final class ActivityPanelAction implements Function0 {

    public final int variant;

    public final Function1 onSquare;

    public final GridContentResponse response;

    public final MainViewModel viewModel;

    /**
     * Delegated blur flag, read and written only through SquareFeedPageLambdaKt helpers; this
     * action only ever writes false to it.
     */
    public final ReadWriteProperty blurStatus;

    public ActivityPanelAction(Function1 function1, GridContentResponse gridContentResponse, MainViewModel mainViewModel, ReadWriteProperty readWriteProperty, int variant) {
        this.variant = variant;
        this.onSquare = function1;
        this.response = gridContentResponse;
        this.viewModel = mainViewModel;
        this.blurStatus = readWriteProperty;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                // The order is blur off, then onSquare receives the content, then the panel opens.
                // The second argument to openActivityPanel is true in both branches.
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                this.onSquare.invoke(this.response.getSquareContent());
                this.viewModel.openActivityPanel(ActivityPanelPage.Create.INSTANCE, true);
                return Unit.INSTANCE;
            default:
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                this.onSquare.invoke(this.response.getSquareContent());
                this.viewModel.openActivityPanel(ActivityPanelPage.Create.INSTANCE, true);
                return Unit.INSTANCE;
        }
    }
}
