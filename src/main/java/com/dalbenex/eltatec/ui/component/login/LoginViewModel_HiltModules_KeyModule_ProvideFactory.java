/*
 * Dagger factory for the KeyModule binding; every call to get returns Boolean.TRUE, with no
 * dependencies to resolve.
 */
package com.dalbenex.eltatec.ui.component.login;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@QualifierMetadata
@ScopeMetadata
@DaggerGenerated
public final class LoginViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return Boolean.TRUE;
  }

  public static final class InstanceHolder {
    static {
      new LoginViewModel_HiltModules_KeyModule_ProvideFactory();
    }
  }
}
