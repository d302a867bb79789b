/*
 * Hilt entry point installed in the service component for FcGtIntentService. It declares no
 * methods, so nothing is injected into that service through it.
 */
package com.dalbenex.eltatec.service;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

@OriginatingElement(topLevelClass = FcGtIntentService.class)
@InstallIn(ServiceComponent.class)
@GeneratedEntryPoint
public interface FcGtIntentService_GeneratedInjector {
}
