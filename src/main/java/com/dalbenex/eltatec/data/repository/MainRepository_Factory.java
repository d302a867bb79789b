/*
 * Builds MainRepository for Dagger from the same four providers as ChatRepository_Factory: remote
 * data, local data, an I/O coroutine context and a token refresh coordinator.
 * OnlineModeManager_Factory takes a MainRepository provider, which this class can serve. get
 * resolves every provider and forwards the results to newInstance.
 */
package com.dalbenex.eltatec.data.repository;

import com.dalbenex.eltatec.data.local.LocalData;
import com.dalbenex.eltatec.data.remote.RemoteData;
import com.dalbenex.eltatec.data.remote.TokenRefreshCoordinator;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlin.coroutines.CoroutineContext;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class MainRepository_Factory implements Factory<MainRepository> {
  // The provider fields are read only in get; the constructor stores them without calling any
  // provider.
  private final Provider<RemoteData> remoteDataProvider;

  private final Provider<LocalData> localDataProvider;

  private final Provider<CoroutineContext> ioDispatcherProvider;

  private final Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider;

  public MainRepository_Factory(Provider<RemoteData> remoteDataProvider,
      Provider<LocalData> localDataProvider, Provider<CoroutineContext> ioDispatcherProvider,
      Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider) {
    this.remoteDataProvider = remoteDataProvider;
    this.localDataProvider = localDataProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.tokenRefreshCoordinatorProvider = tokenRefreshCoordinatorProvider;
  }

  @Override
  public MainRepository get() {
    // Providers are resolved left to right, once per get. Two calls may therefore yield
    // repositories that do or do not share dependencies, depending on each provider's scope.
    return newInstance(remoteDataProvider.get(), localDataProvider.get(), ioDispatcherProvider.get(), tokenRefreshCoordinatorProvider.get());
  }

  public static MainRepository_Factory create(Provider<RemoteData> remoteDataProvider,
      Provider<LocalData> localDataProvider, Provider<CoroutineContext> ioDispatcherProvider,
      Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider) {
    // create returns a fresh factory on each call. There is no singleton holder here because the
    // factory carries provider state.
    return new MainRepository_Factory(remoteDataProvider, localDataProvider, ioDispatcherProvider, tokenRefreshCoordinatorProvider);
  }

  public static MainRepository newInstance(RemoteData remoteData, LocalData localData,
      CoroutineContext ioDispatcher, TokenRefreshCoordinator tokenRefreshCoordinator) {
    // Bypasses the providers, for callers that already hold all four dependencies.
    return new MainRepository(remoteData, localData, ioDispatcher, tokenRefreshCoordinator);
  }
}
