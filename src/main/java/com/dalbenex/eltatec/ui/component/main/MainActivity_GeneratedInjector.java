/*
 * Entry point Hilt installs in the activity component; Hilt_MainActivity casts its generated
 * component to this type to inject MainActivity's fields.
 */
package com.dalbenex.eltatec.ui.component.main;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@InstallIn(ActivityComponent.class)
@OriginatingElement(topLevelClass = MainActivity.class)
@GeneratedEntryPoint
public interface MainActivity_GeneratedInjector {
    void inject(MainActivity mainActivity);
}
