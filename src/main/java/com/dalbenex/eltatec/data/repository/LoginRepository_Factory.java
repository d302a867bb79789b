/*
 * Builds LoginRepository for Dagger from three providers: remote data, local data and a coroutine
 * context for I/O work. Unlike the chat and main repository factories, it passes in no token
 * refresh coordinator.
 */
package com.dalbenex.eltatec.data.repository;

import com.dalbenex.eltatec.data.local.LocalData;
import com.dalbenex.eltatec.data.remote.RemoteData;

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
public final class LoginRepository_Factory implements Factory<LoginRepository> {
  private final Provider<RemoteData> remoteDataProvider;

  private final Provider<LocalData> localDataProvider;

  // Any CoroutineContext binding fits this slot; the factory does not check that it is a
  // dispatcher.
  private final Provider<CoroutineContext> ioDispatcherProvider;

  public LoginRepository_Factory(Provider<RemoteData> remoteDataProvider,
      Provider<LocalData> localDataProvider, Provider<CoroutineContext> ioDispatcherProvider) {
    this.remoteDataProvider = remoteDataProvider;
    this.localDataProvider = localDataProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public LoginRepository get() {
    // Each get resolves all three providers afresh, remote data first, and builds a new
    // LoginRepository from them.
    return newInstance(remoteDataProvider.get(), localDataProvider.get(), ioDispatcherProvider.get());
  }

  public static LoginRepository_Factory create(Provider<RemoteData> remoteDataProvider,
      Provider<LocalData> localDataProvider, Provider<CoroutineContext> ioDispatcherProvider) {
    // create only stores the providers; nothing is resolved until get runs.
    return new LoginRepository_Factory(remoteDataProvider, localDataProvider, ioDispatcherProvider);
  }

  public static LoginRepository newInstance(RemoteData remoteData, LocalData localData,
      CoroutineContext ioDispatcher) {
    return new LoginRepository(remoteData, localData, ioDispatcher);
  }
}
