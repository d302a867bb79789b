/*
 * Wraps a call to one of four composable functions as a (Composer, Int) Kotlin function, the form
 * used to restart a composable from its recompose scope. Each constructor fixes mode and stores
 * the composable's arguments in shared Object fields. invoke casts those fields back and passes
 * them on in the order each target composable expects. The saved changedFlags replaces the
 * incoming _changed argument, which no branch reads.
 */
package com.dalbenex.eltatec.ui.component.chat;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.RecomposeScopeImplKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.graphics.ColorFilter;
import androidx.compose.ui.graphics.vector.ImageVector;
import androidx.compose.ui.layout.ContentScale;

import com.dalbenex.eltatec.ui.component.main.PlanetViewModel;
import com.dalbenex.eltatec.ui.component.main.layout.NavigationRibbonMenuAnchorKt;
import com.eltatec.ui.component.main.screen.PlanetMapScreenKt;
import com.eltatec.ui.component.main.screen.PlanetPostLayout;
import com.dalbenex.eltatec.utils.ExtensionUtilsKt;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ChatComposableBinder implements Function2 {
    /**
     * 0 is the icon panel control, 1 the ribbon menu anchor, 2 the square annotations, and any
     * other value, set to 3 by its constructor, the retrying avatar image.
     */
    public final int mode;
    /**
     * These slots hold different types per mode, so a constructor and the invoke branch for its
     * mode must agree on what goes where.
     */
    public final Object payload;
    public final Object label;
    public final boolean enabled;
    public final boolean selected;
    public final Object callback;
    public final Object modifier;
    /**
     * Saved bitmask of the original call; extraFlags is passed through unchanged in every branch.
     */
    public final int changedFlags;
    public final int extraFlags;

    public ChatComposableBinder(ImageVector icon, String label, boolean enabled, boolean selected, Function0 callback, Modifier modifier, int changedFlags, int extraFlags) {
        this.mode = 0;
        this.payload = icon;
        this.label = label;
        this.enabled = enabled;
        this.selected = selected;
        this.callback = callback;
        this.modifier = modifier;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    private final Unit invoke(Composer _composer, int _changed) {
        switch (this.mode) {
            case 0: {
                ImageVector icon = (ImageVector) this.payload;
                String text = (String) this.label;
                Function0 onClick = (Function0) this.callback;
                Modifier itemModifier = (Modifier) this.modifier;
                // The low bit is always set before updateChangedFlags adjusts the mask; e.g. a
                // saved 0b0110 is handed over as 0b0111.
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ChatBottomPanelCollapseKt.ChatPanelControl(icon, text, this.enabled, this.selected, onClick, itemModifier, _composer, flags, this.extraFlags);
                return Unit.INSTANCE;
            }
            case 1: {
                String text = (String) this.label;
                Function0 onClick = (Function0) this.callback;
                Modifier itemModifier = (Modifier) this.modifier;
                // Mode 1 keeps the item list in payload; enabled and selected go to the fourth and
                // sixth argument positions of the anchor call.
                List items = (List) this.payload;
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                NavigationRibbonMenuAnchorKt.NavigationRibbonMenuAnchor(text, onClick, itemModifier, this.enabled, items, this.selected, _composer, flags, this.extraFlags);
                return Unit.INSTANCE;
            }
            case 2: {
                Map annotations = (Map) this.payload;
                PlanetPostLayout layout = (PlanetPostLayout) this.label;
                Function1 onSelect = (Function1) this.callback;
                // Mode 2 reuses the modifier slot to carry the view model and the label slot to
                // carry the post layout.
                PlanetViewModel viewModel = (PlanetViewModel) this.modifier;
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                PlanetMapScreenKt.SquareViewAnnotations(annotations, this.enabled, this.selected, layout, onSelect, viewModel, _composer, flags, this.extraFlags);
                return Unit.INSTANCE;
            }
            default: {
                Modifier itemModifier = (Modifier) this.modifier;
                // Mode 3 keeps the content scale in label and the color filter in callback;
                // payload stays an untyped Object and is passed as the image model.
                ContentScale scale = (ContentScale) this.label;
                ColorFilter filter = (ColorFilter) this.callback;
                int flags = RecomposeScopeImplKt.updateChangedFlags(this.changedFlags | 1);
                ExtensionUtilsKt.RetryingAvatarImage(this.payload, itemModifier, scale, filter, this.enabled, this.selected, _composer, flags, this.extraFlags);
                return Unit.INSTANCE;
            }
        }
    }

    /**
     * Mode 3 constructor; its parameters map onto the shared fields under different names.
     */
    public ChatComposableBinder(Object model, Modifier modifier, ContentScale scale, ColorFilter filter, boolean enabled, boolean selected, int changedFlags, int extraFlags) {
        this.mode = 3;
        this.payload = model;
        this.modifier = modifier;
        this.label = scale;
        this.callback = filter;
        this.enabled = enabled;
        this.selected = selected;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    public ChatComposableBinder(String label, Function0 callback, Modifier modifier, boolean enabled, List items, boolean selected, int changedFlags, int extraFlags) {
        this.mode = 1;
        this.label = label;
        this.callback = callback;
        this.modifier = modifier;
        this.enabled = enabled;
        this.payload = items;
        this.selected = selected;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    /**
     * Mode 2 constructor; the view model is stored in the modifier field.
     */
    public ChatComposableBinder(Map annotations, boolean enabled, boolean selected, PlanetPostLayout layout, Function1 callback, PlanetViewModel viewModel, int changedFlags, int extraFlags) {
        this.mode = 2;
        this.payload = annotations;
        this.enabled = enabled;
        this.selected = selected;
        this.label = layout;
        this.callback = callback;
        this.modifier = viewModel;
        this.changedFlags = changedFlags;
        this.extraFlags = extraFlags;
    }

    @Override
    public final Object invoke(Object composer, Object changed) {
        // Unboxes changed through Number, so any boxed numeric type works but a non-Number throws
        // ClassCastException.
        return this.invoke((Composer) composer, ((Number) changed).intValue());
    }
}
