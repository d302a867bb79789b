/*
 * Dagger factory whose get returns Boolean.TRUE on every call. InstanceHolder creates one instance
 * when that nested class is first initialised.
 */
package com.dalbenex.eltatec.ui.component.chat;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class ChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {

    public static final class InstanceHolder {
        static {
            new ChatViewModel_HiltModules_KeyModule_ProvideFactory();
        }
    }

    @Override // javax.inject.Provider
    public Boolean get() {
        return Boolean.TRUE;
    }
}
