/*
 * Builds ChatRepository for Dagger from four providers: remote data, local data, a coroutine
 * context named as the I/O dispatcher, and a token refresh coordinator. get resolves each provider
 * once per call and passes the results to newInstance, which calls the constructor directly.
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
public final class ChatRepository_Factory implements Factory<ChatRepository> {
  private final Provider<RemoteData> remoteDataProvider;

  private final Provider<LocalData> localDataProvider;

  // Typed as a plain CoroutineContext, so any context bound for this slot is accepted, not only a
  // dispatcher.
  private final Provider<CoroutineContext> ioDispatcherProvider;

  private final Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider;

  public ChatRepository_Factory(Provider<RemoteData> remoteDataProvider,
      Provider<LocalData> localDataProvider, Provider<CoroutineContext> ioDispatcherProvider,
      Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider) {
    this.remoteDataProvider = remoteDataProvider;
    this.localDataProvider = localDataProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
    this.tokenRefreshCoordinatorProvider = tokenRefreshCoordinatorProvider;
  }

  @Override
  public ChatRepository get() {
    // Arguments are evaluated left to right, so the remote data provider is asked first and the
    // coordinator last. The order matches the ChatRepository constructor's parameter list.
    return newInstance(remoteDataProvider.get(), localDataProvider.get(), ioDispatcherProvider.get(), tokenRefreshCoordinatorProvider.get());
  }

  public static ChatRepository_Factory create(Provider<RemoteData> remoteDataProvider,
      Provider<LocalData> localDataProvider, Provider<CoroutineContext> ioDispatcherProvider,
      Provider<TokenRefreshCoordinator> tokenRefreshCoordinatorProvider) {
    // Each call to create returns a new factory that carries its own providers; unlike
    // LocalData_Factory, there is no shared holder instance.
    return new ChatRepository_Factory(remoteDataProvider, localDataProvider, ioDispatcherProvider, tokenRefreshCoordinatorProvider);
  }

  public static ChatRepository newInstance(RemoteData remoteData, LocalData localData,
      CoroutineContext ioDispatcher, TokenRefreshCoordinator tokenRefreshCoordinator) {
    return new ChatRepository(remoteData, localData, ioDispatcher, tokenRefreshCoordinator);
  }
}
