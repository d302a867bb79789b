/*
 * Unscoped Dagger factory for GameActivityNotifications. Each get resolves a Context and an
 * AppLocationManager from their providers and passes both to the constructor through newInstance.
 */
package com.dalbenex.eltatec.service;

import android.content.Context;

import com.dalbenex.eltatec.location.AppLocationManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class GameActivityNotifications_Factory implements Factory<GameActivityNotifications> {
  private final Provider<Context> contextProvider;

  private final Provider<AppLocationManager> locationManagerProvider;

  public GameActivityNotifications_Factory(Provider<Context> contextProvider,
      Provider<AppLocationManager> locationManagerProvider) {
    this.contextProvider = contextProvider;
    this.locationManagerProvider = locationManagerProvider;
  }

  @Override
  public GameActivityNotifications get() {
    // Providers are read on every call, so each new instance receives whatever the providers
    // return at that moment.
    return newInstance(contextProvider.get(), locationManagerProvider.get());
  }

  public static GameActivityNotifications_Factory create(Provider<Context> contextProvider,
      Provider<AppLocationManager> locationManagerProvider) {
    // create only stores the providers, and nothing is resolved until get is called.
    return new GameActivityNotifications_Factory(contextProvider, locationManagerProvider);
  }

  public static GameActivityNotifications newInstance(Context context,
      AppLocationManager locationManager) {
    return new GameActivityNotifications(context, locationManager);
  }
}
