/*
 * One-argument Kotlin callback taking an Offset, whose untyped fields are cast according to kind;
 * the Offset itself is never read. Kind 0 marks one MutableState true and stores the threshold
 * converted to pixels in a second MutableState. Any other kind settles a ChatBottomPanelCollapse
 * through ChatBottomPanelCollapseKt.settle, but only when it is collapsed and not dragging,
 * handing over the captured CoroutineScope and secondary as a no-argument callback.
 */
package unnamed;

import androidx.compose.runtime.MutableState;
import androidx.compose.ui.geometry.Offset;
import androidx.compose.ui.input.pointer.PointerInputScope;

import com.dalbenex.eltatec.ui.component.chat.ChatBottomPanelCollapse;
import com.dalbenex.eltatec.ui.component.chat.ChatBottomPanelCollapseKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

public final class ChatPanelGestureHandler implements Function1 {
    /**
     * Chooses the branch in invoke and so how primary, secondary and scope are cast; a value of
     * the wrong type for the branch throws ClassCastException.
     */
    public final int kind;
    public final Object primary;
    public final Object secondary;
    public final Object scope;
    public final float thresholdDp;

    public ChatPanelGestureHandler(Object primary, Object secondary, Object scope, float thresholdDp, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.scope = scope;
        this.thresholdDp = thresholdDp;
    }

    @Override
    public Object invoke(Object arg) {
        switch(this.kind) {
            case 0:
                Offset offset = (Offset)arg;
                ((MutableState)this.primary).setValue(true);
                ((MutableState)this.secondary).setValue(((PointerInputScope)this.scope).getDensity() * this.thresholdDp);
                return Unit.INSTANCE;
            default:
                Offset it = (Offset)arg;
                // Only react while the panel is collapsed and not being dragged
                if (((ChatBottomPanelCollapse)this.primary).isCollapsed() && !((ChatBottomPanelCollapse)this.primary).isDragging()) {
                    ChatBottomPanelCollapseKt.settle((ChatBottomPanelCollapse)this.primary, false, this.thresholdDp, 0.0F, (CoroutineScope)this.scope, (Function0)this.secondary);
                }

                return Unit.INSTANCE;
        }
    }
}
