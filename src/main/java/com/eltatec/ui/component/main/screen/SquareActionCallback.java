/*
 * Zero-argument menu callback that adjusts the shared blur flag and then acts on the square
 * content of a grid response through the MainViewModel. Variants 0 and 4 select the square and
 * then its user code. Variant 2 passes the content code, variant 3 passes the id, and any variant
 * not in 0 to 4 passes the whole square to handleSquareAction. Only variant 2 toggles blur instead
 * of clearing it.
 */
package com.eltatec.ui.component.main.screen;

import com.dalbenex.eltatec.data.model.Square;
import com.dalbenex.eltatec.data.model.websocket.GridContentResponse;
import com.dalbenex.eltatec.ui.component.main.MainViewModel;
import com.dalbenex.eltatec.ui.component.main.screen.SquareFeedPageLambdaKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.properties.ReadWriteProperty;

public final class SquareActionCallback implements Function0 {

    /* Selects which menu action this callback performs. */
    public final int variant;

    public final MainViewModel viewModel;

    public final GridContentResponse response;

    /**
     * Delegated blur property, read and written only through SquareFeedPageLambdaKt helpers.
     */
    public final ReadWriteProperty blurStatus;

    public SquareActionCallback(MainViewModel mainViewModel, GridContentResponse gridContentResponse, ReadWriteProperty readWriteProperty, int variant) {
        this.variant = variant;
        this.viewModel = mainViewModel;
        this.response = gridContentResponse;
        this.blurStatus = readWriteProperty;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                // selectSquare runs before selectUserCode, and getSquareContent is called again
                // for the user code instead of being held in a local.
                this.viewModel.selectSquare(this.response.getSquareContent());
                this.viewModel.selectUserCode(this.response.getSquareContent().getUserCode());
                return Unit.INSTANCE;
            case 1:
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                this.viewModel.handleSquareAction(this.response.getSquareContent());
                return Unit.INSTANCE;
            case 2:
                // Toggles the flag: true becomes false and false becomes true, so repeated
                // invocations alternate the blur.
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, !SquareFeedPageLambdaKt.getBlurStatus(this.blurStatus));
                this.viewModel.handleContentCode(this.response.getSquareContent().getContentCode());
                return Unit.INSTANCE;
            case 3:
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                this.viewModel.handleSquareId(this.response.getSquareContent().getId());
                return Unit.INSTANCE;
            case 4:
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                this.viewModel.selectSquare(this.response.getSquareContent());
                this.viewModel.selectUserCode(this.response.getSquareContent().getUserCode());
                return Unit.INSTANCE;
            default:
                SquareFeedPageLambdaKt.setBlurStatus(this.blurStatus, false);
                this.viewModel.handleSquareAction(this.response.getSquareContent());
                return Unit.INSTANCE;
        }
    }
}
