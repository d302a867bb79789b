/*
 * Builds PlanetServiceImpl from one UnifiedContentService dependency reached through a Provider.
 * The constructor only stores the provider, get resolves it, and newInstance calls the
 * PlanetServiceImpl constructor.
 */
package com.dalbenex.eltatec.data.websocket.service;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PlanetServiceImpl_Factory implements Factory<PlanetServiceImpl> {
  private final Provider<UnifiedContentService> unifiedContentServiceProvider;

  public PlanetServiceImpl_Factory(
      Provider<UnifiedContentService> unifiedContentServiceProvider) {
    this.unifiedContentServiceProvider = unifiedContentServiceProvider;
  }

  @Override
  public PlanetServiceImpl get() {
    // The provider is resolved on each call. A scoped binding would give every PlanetServiceImpl
    // the same content service; an unscoped one would give each a new one.
    return newInstance(unifiedContentServiceProvider.get());
  }

  public static PlanetServiceImpl_Factory create(
      Provider<UnifiedContentService> unifiedContentServiceProvider) {
    return new PlanetServiceImpl_Factory(unifiedContentServiceProvider);
  }

  public static PlanetServiceImpl newInstance(UnifiedContentService unifiedContentService) {
    return new PlanetServiceImpl(unifiedContentService);
  }
}
