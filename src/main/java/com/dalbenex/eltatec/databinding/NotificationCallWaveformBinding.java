/*
 * View binding for a layout whose root view is a LinearLayout, exposed through the ViewBinding
 * getRoot contract.
 */
package com.dalbenex.eltatec.databinding;

import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class NotificationCallWaveformBinding implements ViewBinding {

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return null;
    }
}
