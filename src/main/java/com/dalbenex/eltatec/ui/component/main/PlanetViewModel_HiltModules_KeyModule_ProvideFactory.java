/*
 * Factory whose get() returns Boolean.TRUE on every call, with no inputs. Its nested holder builds
 * one instance during class initialization.
 */
package com.dalbenex.eltatec.ui.component.main;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class PlanetViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return Boolean.TRUE;
  }

  /**
   * Initializing this class constructs one factory and keeps no reference to it.
   */
  public static final class InstanceHolder {
    static {
      new PlanetViewModel_HiltModules_KeyModule_ProvideFactory();
    }
  }
}
