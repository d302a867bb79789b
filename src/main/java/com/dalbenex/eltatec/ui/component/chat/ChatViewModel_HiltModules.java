/*
 * Groups the two Hilt modules tied to ChatViewModel: BindsModule, installed in ViewModelComponent,
 * and KeyModule, installed in ActivityRetainedComponent. Neither declares members here, and the
 * private constructor keeps the holder class from being instantiated.
 */
package com.dalbenex.eltatec.ui.component.chat;

import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.codegen.OriginatingElement;

@OriginatingElement(topLevelClass = ChatViewModel.class)
public final class ChatViewModel_HiltModules {

    @Module
    @InstallIn({ViewModelComponent.class})
    public static abstract class BindsModule {
    }

    @Module
    @InstallIn({ActivityRetainedComponent.class})
    public static final class KeyModule {
    }

    private ChatViewModel_HiltModules() {
    }
}
