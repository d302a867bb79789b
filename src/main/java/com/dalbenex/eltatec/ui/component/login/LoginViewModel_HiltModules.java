/*
 * Groups the Hilt modules for LoginViewModel: BindsModule is installed in the ViewModel component
 * and KeyModule in the activity-retained component, and neither declares any bindings here.
 */
package com.dalbenex.eltatec.ui.component.login;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.codegen.OriginatingElement;

@OriginatingElement(topLevelClass = LoginViewModel.class)
public final class LoginViewModel_HiltModules {
  /**
   * The private constructor leaves the class as a namespace for the nested modules.
   */
  private LoginViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
  }
}
