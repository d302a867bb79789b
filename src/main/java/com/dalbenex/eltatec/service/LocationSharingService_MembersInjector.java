/*
 * Dagger members injector that sets LocationSharingService's appLocationManager field from a
 * provider captured at creation, resolving the provider on each injectMembers call.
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
public final class LocationSharingService_MembersInjector implements MembersInjector<LocationSharingService> {
  private final Provider<AppLocationManager> appLocationManagerProvider;

  public LocationSharingService_MembersInjector(
      Provider<AppLocationManager> appLocationManagerProvider) {
    this.appLocationManagerProvider = appLocationManagerProvider;
  }

  public static MembersInjector<LocationSharingService> create(
      Provider<AppLocationManager> appLocationManagerProvider) {
    return new LocationSharingService_MembersInjector(appLocationManagerProvider);
  }

  @Override
  public void injectMembers(LocationSharingService instance) {
    // The provider is read at injection time, not when the injector is built.
    injectAppLocationManager(instance, appLocationManagerProvider.get());
  }

  @InjectedFieldSignature("com.dalbenex.eltatec.service.LocationSharingService.appLocationManager")
  public static void injectAppLocationManager(LocationSharingService instance,
      AppLocationManager appLocationManager) {
    // The field is assigned directly, so it cannot be private. The annotation names the field this
    // setter targets.
    instance.appLocationManager = appLocationManager;
  }
}
