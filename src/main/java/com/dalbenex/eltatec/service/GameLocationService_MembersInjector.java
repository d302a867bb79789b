/*
 * Dagger members injector that fills two fields of GameLocationService, locationManager and
 * gameNotifications, from providers captured at creation. injectMembers resolves each provider
 * once per call and writes the result through a static setter, which a component can also call
 * directly.
 */
package com.dalbenex.eltatec.service;

import com.dalbenex.eltatec.location.AppLocationManager;

import dagger.MembersInjector;
import dagger.internal.DaggerGenerated;
import dagger.internal.InjectedFieldSignature;
import dagger.internal.QualifierMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
public final class GameLocationService_MembersInjector implements MembersInjector<GameLocationService> {
  private final Provider<AppLocationManager> locationManagerProvider;

  private final Provider<GameActivityNotifications> gameNotificationsProvider;

  public GameLocationService_MembersInjector(Provider<AppLocationManager> locationManagerProvider,
      Provider<GameActivityNotifications> gameNotificationsProvider) {
    this.locationManagerProvider = locationManagerProvider;
    this.gameNotificationsProvider = gameNotificationsProvider;
  }

  public static MembersInjector<GameLocationService> create(
      Provider<AppLocationManager> locationManagerProvider,
      Provider<GameActivityNotifications> gameNotificationsProvider) {
    return new GameLocationService_MembersInjector(locationManagerProvider, gameNotificationsProvider);
  }

  @Override
  public void injectMembers(GameLocationService instance) {
    // Fields are assigned in a fixed order, with the location manager set before the notifications
    // object.
    injectLocationManager(instance, locationManagerProvider.get());
    injectGameNotifications(instance, gameNotificationsProvider.get());
  }

  @InjectedFieldSignature("com.dalbenex.eltatec.service.GameLocationService.locationManager")
  public static void injectLocationManager(GameLocationService instance,
      AppLocationManager locationManager) {
    // The target field is written directly, so it cannot be private. The annotation records which
    // field this setter fills.
    instance.locationManager = locationManager;
  }

  @InjectedFieldSignature("com.dalbenex.eltatec.service.GameLocationService.gameNotifications")
  public static void injectGameNotifications(GameLocationService instance,
      GameActivityNotifications gameNotifications) {
    // Same pattern as the location manager setter, applied to the notifications field.
    instance.gameNotifications = gameNotifications;
  }
}
