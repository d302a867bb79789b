/*
 * Dagger factory for UnifiedContentService, the dependency used by the check-in, planet and square
 * service factories. create returns one shared factory, and each get makes a new service.
 */
package com.dalbenex.eltatec.data.websocket.service;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class UnifiedContentService_Factory implements Factory<UnifiedContentService> {
  @Override
  public UnifiedContentService get() {
    return newInstance();
  }

  public static UnifiedContentService_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  // Nothing is cached here, so every call returns a distinct UnifiedContentService.
  public static UnifiedContentService newInstance() {
    return new UnifiedContentService();
  }

  public static final class InstanceHolder {
    public static final UnifiedContentService_Factory INSTANCE = new UnifiedContentService_Factory();
  }
}
