/*
 * Dagger factory for RemoteData. It holds a Provider of ServiceCreator. On each get it asks that
 * provider for a ServiceCreator and passes it to the RemoteData constructor.
 */
package com.dalbenex.eltatec.data.remote;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@SuppressWarnings("ALL")
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class RemoteData_Factory implements Factory<RemoteData> {
    private final Provider<ServiceCreator> serviceCreatorProvider;

    public RemoteData_Factory(Provider<ServiceCreator> serviceCreatorProvider) {
        this.serviceCreatorProvider = serviceCreatorProvider;
    }

    @Override
    public RemoteData get() {
        // The provider is queried on every call. Whether RemoteData instances share one
        // ServiceCreator therefore depends on how that provider is scoped.
        return newInstance(this.serviceCreatorProvider.get());
    }

    public static RemoteData_Factory create(Provider<ServiceCreator> serviceCreatorProvider) {
        return new RemoteData_Factory(serviceCreatorProvider);
    }

    public static RemoteData newInstance(ServiceCreator serviceCreator) {
        return new RemoteData(serviceCreator);
    }
}
