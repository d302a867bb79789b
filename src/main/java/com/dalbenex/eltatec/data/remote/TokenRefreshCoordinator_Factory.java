/*
 * Supplies TokenRefreshCoordinator objects. At each get it pulls a LocalData from its provider and
 * hands it to the constructor. ServiceCreator_Factory and the chat and main repository factories
 * take a provider of this coordinator type.
 */
package com.dalbenex.eltatec.data.remote;

import com.dalbenex.eltatec.data.local.LocalData;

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
public final class TokenRefreshCoordinator_Factory implements Factory<TokenRefreshCoordinator> {
  private final Provider<LocalData> localDataProvider;

  public TokenRefreshCoordinator_Factory(Provider<LocalData> localDataProvider) {
    this.localDataProvider = localDataProvider;
  }

  @Override
  public TokenRefreshCoordinator get() {
    return newInstance(localDataProvider.get());
  }

  public static TokenRefreshCoordinator_Factory create(Provider<LocalData> localDataProvider) {
    return new TokenRefreshCoordinator_Factory(localDataProvider);
  }

  // Static entry point that skips the provider, for callers that already hold a LocalData.
  public static TokenRefreshCoordinator newInstance(LocalData localData) {
    return new TokenRefreshCoordinator(localData);
  }
}
