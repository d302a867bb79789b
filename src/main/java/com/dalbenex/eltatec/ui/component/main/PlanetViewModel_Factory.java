/*
 * Dagger factory that produces PlanetViewModel from six injected dependencies. It holds one
 * Provider each for the planet, check-in, experience and event services, the business data cache
 * and the unified content service. get() asks each provider for a value in that fixed order and
 * hands them to newInstance, which calls the constructor directly. create() is the static entry
 * point that wraps the six providers in a new factory. Whether get() returns shared or fresh
 * dependencies depends only on how each provider is scoped, because this class caches nothing
 * itself.
 */
package com.dalbenex.eltatec.ui.component.main;

import com.dalbenex.eltatec.data.local.BusinessDataCache;
import com.dalbenex.eltatec.data.websocket.service.CheckinService;
import com.dalbenex.eltatec.data.websocket.service.EventService;
import com.dalbenex.eltatec.data.websocket.service.ExperienceService;
import com.dalbenex.eltatec.data.websocket.service.PlanetService;
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PlanetViewModel_Factory implements Factory<PlanetViewModel> {
  /**
   * Providers are stored as given and read only inside get(), never in the constructor.
   */
  private final Provider<PlanetService> planetServiceProvider;

  private final Provider<CheckinService> checkinServiceProvider;

  private final Provider<ExperienceService> experienceServiceProvider;

  private final Provider<BusinessDataCache> businessDataCacheProvider;

  private final Provider<UnifiedContentService> unifiedContentServiceProvider;

  private final Provider<EventService> eventServiceProvider;

  public PlanetViewModel_Factory(Provider<PlanetService> planetServiceProvider,
      Provider<CheckinService> checkinServiceProvider,
      Provider<ExperienceService> experienceServiceProvider,
      Provider<BusinessDataCache> businessDataCacheProvider,
      Provider<UnifiedContentService> unifiedContentServiceProvider,
      Provider<EventService> eventServiceProvider) {
    this.planetServiceProvider = planetServiceProvider;
    this.checkinServiceProvider = checkinServiceProvider;
    this.experienceServiceProvider = experienceServiceProvider;
    this.businessDataCacheProvider = businessDataCacheProvider;
    this.unifiedContentServiceProvider = unifiedContentServiceProvider;
    this.eventServiceProvider = eventServiceProvider;
  }

  @Override
  public PlanetViewModel get() {
    // Each call reads all six providers again, in the constructor's parameter order, so a provider
    // that throws stops creation before later providers are read.
    return newInstance(planetServiceProvider.get(), checkinServiceProvider.get(), experienceServiceProvider.get(), businessDataCacheProvider.get(), unifiedContentServiceProvider.get(), eventServiceProvider.get());
  }

  /**
   * Builds a fresh factory on each call; it does not cache or reuse a previous one.
   */
  public static PlanetViewModel_Factory create(Provider<PlanetService> planetServiceProvider,
      Provider<CheckinService> checkinServiceProvider,
      Provider<ExperienceService> experienceServiceProvider,
      Provider<BusinessDataCache> businessDataCacheProvider,
      Provider<UnifiedContentService> unifiedContentServiceProvider,
      Provider<EventService> eventServiceProvider) {
    return new PlanetViewModel_Factory(planetServiceProvider, checkinServiceProvider, experienceServiceProvider, businessDataCacheProvider, unifiedContentServiceProvider, eventServiceProvider);
  }

  /**
   * Lets a caller that already holds the six dependencies build the view model without any
   * providers.
   */
  public static PlanetViewModel newInstance(PlanetService planetService,
      CheckinService checkinService, ExperienceService experienceService,
      BusinessDataCache businessDataCache, UnifiedContentService unifiedContentService,
      EventService eventService) {
    return new PlanetViewModel(planetService, checkinService, experienceService, businessDataCache, unifiedContentService, eventService);
  }
}
