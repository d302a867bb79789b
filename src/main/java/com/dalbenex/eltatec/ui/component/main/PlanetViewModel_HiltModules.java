/*
 * Holder for two empty Hilt modules tied to PlanetViewModel through OriginatingElement. One is
 * installed in ActivityRetainedComponent and the other in ViewModelComponent. The outer class
 * itself cannot be instantiated.
 */
package com.dalbenex.eltatec.ui.component.main;

import dagger.Module;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.codegen.OriginatingElement;

@OriginatingElement(
    topLevelClass = PlanetViewModel.class
)
public final class PlanetViewModel_HiltModules {
  /**
   * Private and empty, so the class only serves as a namespace for the nested modules.
   */
  private PlanetViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
  }
}
