/*
 * Hilt entry point in the service component with one method that injects the fields of a
 * LocationSharingService.
 */
package com.dalbenex.eltatec.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = LocationSharingService.class)
@InstallIn(ServiceComponent.class)
@GeneratedEntryPoint
public interface LocationSharingService_GeneratedInjector {
  void injectLocationSharingService(LocationSharingService service);
}
