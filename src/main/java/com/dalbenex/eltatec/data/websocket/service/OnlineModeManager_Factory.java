/*
 * Builds OnlineModeManager for Dagger from an AppLocationManager and a MainRepository, each
 * supplied through a Provider. create stores both providers in a new factory. get resolves them in
 * that order, and newInstance passes the results straight to the constructor.
 */
package com.dalbenex.eltatec.data.websocket.service;

import com.dalbenex.eltatec.data.repository.MainRepository;
import com.dalbenex.eltatec.location.AppLocationManager;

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
public final class OnlineModeManager_Factory implements Factory<OnlineModeManager> {
  private final Provider<AppLocationManager> appLocationManagerProvider;

  // MainRepository_Factory can supply this provider; it in turn pulls in remote data, local data,
  // an I/O context and a token refresh coordinator.
  private final Provider<MainRepository> mainRepositoryProvider;

  public OnlineModeManager_Factory(Provider<AppLocationManager> appLocationManagerProvider,
      Provider<MainRepository> mainRepositoryProvider) {
    this.appLocationManagerProvider = appLocationManagerProvider;
    this.mainRepositoryProvider = mainRepositoryProvider;
  }

  @Override
  public OnlineModeManager get() {
    // The location manager is resolved before the repository, and both are requested again on
    // every get.
    return newInstance(appLocationManagerProvider.get(), mainRepositoryProvider.get());
  }

  public static OnlineModeManager_Factory create(
      Provider<AppLocationManager> appLocationManagerProvider,
      Provider<MainRepository> mainRepositoryProvider) {
    return new OnlineModeManager_Factory(appLocationManagerProvider, mainRepositoryProvider);
  }

  public static OnlineModeManager newInstance(AppLocationManager appLocationManager,
      MainRepository mainRepository) {
    return new OnlineModeManager(appLocationManager, mainRepository);
  }
}
