/*
 * Unscoped Dagger factory for AppLocationManager. Each get resolves the Context and LocalData
 * providers and builds a new manager through newInstance.
 */
package com.dalbenex.eltatec.location;

import android.content.Context;

import com.dalbenex.eltatec.data.local.LocalData;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AppLocationManager_Factory implements Factory<AppLocationManager> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalData> localDataProvider;

  public AppLocationManager_Factory(Provider<Context> contextProvider,
      Provider<LocalData> localDataProvider) {
    this.contextProvider = contextProvider;
    this.localDataProvider = localDataProvider;
  }

  @Override
  public AppLocationManager get() {
    // Providers are resolved in constructor-argument order on every call, context first, then
    // local data.
    return newInstance(contextProvider.get(), localDataProvider.get());
  }

  public static AppLocationManager_Factory create(Provider<Context> contextProvider,
      Provider<LocalData> localDataProvider) {
    return new AppLocationManager_Factory(contextProvider, localDataProvider);
  }

  /**
   * This static entry point lets a generated component build the manager directly when it already
   * holds both dependencies.
   */
  public static AppLocationManager newInstance(Context context, LocalData localData) {
    return new AppLocationManager(context, localData);
  }
}
