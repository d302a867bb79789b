/*
 * Builds ServiceCreator instances for Dagger from a TokenRefreshCoordinator supplied through a
 * Provider. create wraps a provider in a new factory, and get resolves the provider and calls
 * newInstance. newInstance alone can also build a ServiceCreator from a coordinator the caller
 * already has.
 */
package com.dalbenex.eltatec.data.remote;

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
public final class ServiceCreator_Factory implements Factory<ServiceCreator> {
  // The provider is resolved lazily in get, not in the constructor, so building the factory does
  // not create a coordinator.
  private final Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider;

  public ServiceCreator_Factory(Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider) {
    this.tokenRefreshCoordinatorProvider = tokenRefreshCoordinatorProvider;
  }

  @Override
  public ServiceCreator get() {
    return newInstance(tokenRefreshCoordinatorProvider.get());
  }

  public static ServiceCreator_Factory create(
      Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider) {
    return new ServiceCreator_Factory(tokenRefreshCoordinatorProvider);
  }

  public static ServiceCreator newInstance(TokenRefreshCoordinator tokenRefreshCoordinator) {
    return new ServiceCreator(tokenRefreshCoordinator);
  }
}
