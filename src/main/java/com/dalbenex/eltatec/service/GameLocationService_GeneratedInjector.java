/*
 * Hilt entry point in the service component whose single method lets the component fill the
 * injected fields of a GameLocationService.
 */
package com.dalbenex.eltatec.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = GameLocationService.class)
@InstallIn(ServiceComponent.class)
@GeneratedEntryPoint
public interface GameLocationService_GeneratedInjector {
  void injectGameLocationService(GameLocationService service);
}
