/*
 * Builds CheckinServiceImpl from a UnifiedContentService supplied by a Provider. The planet and
 * square service factories in this package follow the same shape with the same dependency.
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
public final class CheckinServiceImpl_Factory implements Factory<CheckinServiceImpl> {
  // Queried on each get, so whether check-in services share one UnifiedContentService depends on
  // this provider's scope; UnifiedContentService_Factory itself makes a new one per get.
  private final Provider<UnifiedContentService> unifiedContentServiceProvider;

  public CheckinServiceImpl_Factory(
      Provider<UnifiedContentService> unifiedContentServiceProvider) {
    this.unifiedContentServiceProvider = unifiedContentServiceProvider;
  }

  @Override
  public CheckinServiceImpl get() {
    return newInstance(unifiedContentServiceProvider.get());
  }

  public static CheckinServiceImpl_Factory create(
      Provider<UnifiedContentService> unifiedContentServiceProvider) {
    return new CheckinServiceImpl_Factory(unifiedContentServiceProvider);
  }

  public static CheckinServiceImpl newInstance(UnifiedContentService unifiedContentService) {
    return new CheckinServiceImpl(unifiedContentService);
  }
}
