/*
 * Dagger factory that builds a MainViewModel from nine providers: a repository, a data cache, an
 * online-mode manager and six services. get pulls one instance from each provider and hands them
 * to newInstance, which calls the view model's constructor directly. create and the public
 * constructor only store the providers. Argument order is the same in the constructor, create,
 * newInstance and the view model constructor, and it differs from the order in which the fields
 * are declared.
 */
package com.dalbenex.eltatec.ui.component.main;

import com.dalbenex.eltatec.data.local.BusinessDataCache;
import com.dalbenex.eltatec.data.repository.MainRepository;
import com.dalbenex.eltatec.data.websocket.service.ContactService;
import com.dalbenex.eltatec.data.websocket.service.OnlineModeManager;
import com.dalbenex.eltatec.data.websocket.service.SmartUploadService;
import com.dalbenex.eltatec.data.websocket.service.SquareService;
import com.dalbenex.eltatec.data.websocket.service.StudioService;
import com.dalbenex.eltatec.data.websocket.service.UnifiedContentService;
import com.dalbenex.eltatec.data.websocket.service.UserService;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@DaggerGenerated
@QualifierMetadata
@ScopeMetadata
public final class MainViewModel_Factory implements Factory<MainViewModel> {
    /**
     * Each field is a provider, not an instance, so no dependency is resolved until get is called.
     */
    private final Provider<BusinessDataCache> businessDataCacheProvider;
    private final Provider<ContactService> contactServiceProvider;
    private final Provider<OnlineModeManager> onlineModeManagerProvider;
    private final Provider<MainRepository> mainRepositoryProvider;
    private final Provider<SquareService> squareServiceProvider;
    private final Provider<StudioService> studioServiceProvider;
    private final Provider<SmartUploadService> smartUploadServiceProvider;
    private final Provider<UnifiedContentService> unifiedContentServiceProvider;
    private final Provider<UserService> userServiceProvider;

    /**
     * Parameters are assigned by name, so the field declaration order does not matter. Each
     * provider has its own type, so two of them cannot be swapped without a compile error.
     */
    public MainViewModel_Factory(Provider<MainRepository> mainRepositoryProvider, Provider<SquareService> squareServiceProvider, Provider<ContactService> contactServiceProvider, Provider<StudioService> studioServiceProvider, Provider<SmartUploadService> smartUploadServiceProvider, Provider<UnifiedContentService> unifiedContentServiceProvider, Provider<BusinessDataCache> businessDataCacheProvider, Provider<OnlineModeManager> onlineModeManagerProvider, Provider<UserService> userServiceProvider) {
        this.mainRepositoryProvider = mainRepositoryProvider;
        this.squareServiceProvider = squareServiceProvider;
        this.contactServiceProvider = contactServiceProvider;
        this.studioServiceProvider = studioServiceProvider;
        this.smartUploadServiceProvider = smartUploadServiceProvider;
        this.unifiedContentServiceProvider = unifiedContentServiceProvider;
        this.businessDataCacheProvider = businessDataCacheProvider;
        this.onlineModeManagerProvider = onlineModeManagerProvider;
        this.userServiceProvider = userServiceProvider;
    }

    /**
     * Equivalent to calling the constructor, and nothing is cached between calls.
     */
    public static MainViewModel_Factory create(Provider<MainRepository> mainRepositoryProvider, Provider<SquareService> squareServiceProvider, Provider<ContactService> contactServiceProvider, Provider<StudioService> studioServiceProvider, Provider<SmartUploadService> smartUploadServiceProvider, Provider<UnifiedContentService> unifiedContentServiceProvider, Provider<BusinessDataCache> businessDataCacheProvider, Provider<OnlineModeManager> onlineModeManagerProvider, Provider<UserService> userServiceProvider) {
        return new MainViewModel_Factory(mainRepositoryProvider, squareServiceProvider, contactServiceProvider, studioServiceProvider, smartUploadServiceProvider, unifiedContentServiceProvider, businessDataCacheProvider, onlineModeManagerProvider, userServiceProvider);
    }

    /**
     * Builds the view model from instances that are already resolved, with no provider involved.
     */
    public static MainViewModel newInstance(MainRepository mainRepository, SquareService squareService, ContactService contactService, StudioService studioService, SmartUploadService smartUploadService, UnifiedContentService unifiedContentService, BusinessDataCache businessDataCache, OnlineModeManager onlineModeManager, UserService userService) {
        return new MainViewModel(mainRepository, squareService, contactService, studioService, smartUploadService, unifiedContentService, businessDataCache, onlineModeManager, userService);
    }

    @Override // javax.inject.Provider
    public MainViewModel get() {
        // Every call asks all nine providers again in constructor order, from mainRepository to
        // userService, and returns a new MainViewModel. Whether the dependencies themselves are
        // shared depends on how each provider is bound. Arguments are evaluated left to right, so
        // if one provider throws, no view model is built and the providers after it are not
        // called.
        return newInstance(this.mainRepositoryProvider.get(), this.squareServiceProvider.get(), this.contactServiceProvider.get(), this.studioServiceProvider.get(), this.smartUploadServiceProvider.get(), this.unifiedContentServiceProvider.get(), this.businessDataCacheProvider.get(), this.onlineModeManagerProvider.get(), this.userServiceProvider.get());
    }
}
