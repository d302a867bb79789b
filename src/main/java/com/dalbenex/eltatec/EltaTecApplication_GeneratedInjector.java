package com.dalbenex.eltatec;

import dagger.hilt.InstallIn;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Installed in SingletonComponent, which SingletonC implements; it declares no inject methods.
 */
@InstallIn({SingletonComponent.class})
@OriginatingElement(
    topLevelClass = EltaTecApplication.class
)
@GeneratedEntryPoint
public interface EltaTecApplication_GeneratedInjector {


}
