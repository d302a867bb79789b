/*
 * Creates SquareServiceImpl from a UnifiedContentService supplied by a Provider, matching the
 * check-in and planet factories. The factory holds only that provider and builds nothing until get
 * is called.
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
public final class SquareServiceImpl_Factory implements Factory<SquareServiceImpl> {
  private final Provider<UnifiedContentService> unifiedContentServiceProvider;

  public SquareServiceImpl_Factory(
      Provider<UnifiedContentService> unifiedContentServiceProvider) {
    this.unifiedContentServiceProvider = unifiedContentServiceProvider;
  }

  @Override
  public SquareServiceImpl get() {
    // Each call asks the provider again, then constructs a new SquareServiceImpl with whatever
    // service it returns.
    return newInstance(unifiedContentServiceProvider.get());
  }

  public static SquareServiceImpl_Factory create(
      Provider<UnifiedContentService> unifiedContentServiceProvider) {
    return new SquareServiceImpl_Factory(unifiedContentServiceProvider);
  }

  // Static path for building a SquareServiceImpl when the content service is already at hand.
  public static SquareServiceImpl newInstance(UnifiedContentService unifiedContentService) {
    return new SquareServiceImpl(unifiedContentService);
  }
}
