/*
 * Dagger factory that builds the BusinessDataCache by calling the module's
 * provideBusinessDataCache with a Context taken from its provider. The Singleton scope in the
 * metadata is read by the component, while this factory itself builds a new result on every get.
 */
package com.dalbenex.eltatec.di;

import android.content.Context;

import com.dalbenex.eltatec.data.local.BusinessDataCache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
public final class AppModule_ProvideBusinessDataCacheFactory implements Factory<BusinessDataCache> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  public AppModule_ProvideBusinessDataCacheFactory(AppModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public BusinessDataCache get() {
    // The Context is fetched on each get, not at construction, so the provider is only resolved
    // when a cache is requested.
    return provideBusinessDataCache(module, contextProvider.get());
  }

  public static AppModule_ProvideBusinessDataCacheFactory create(AppModule module,
      Provider<Context> contextProvider) {
    return new AppModule_ProvideBusinessDataCacheFactory(module, contextProvider);
  }

  public static BusinessDataCache provideBusinessDataCache(AppModule instance, Context context) {
    // checkNotNullFromProvides throws if the module method returns null, so a null cache never
    // reaches an injection site.
    return Preconditions.checkNotNullFromProvides(instance.provideBusinessDataCache(context));
  }
}
