/*
 * View binding whose root view is a media3 PlayerView, handed out through the ViewBinding getRoot
 * method.
 */
package com.dalbenex.eltatec.databinding;

import androidx.annotation.NonNull;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

public final class PlayerViewTextureBinding implements ViewBinding {

    @NonNull
    @Override
    public PlayerView getRoot() {
        return null;
    }
}
