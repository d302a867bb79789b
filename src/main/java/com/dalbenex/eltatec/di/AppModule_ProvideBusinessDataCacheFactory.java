package com.dalbenex.eltatec.di;

import com.dalbenex.eltatec.data.local.BusinessDataCache;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class AppModule_ProvideBusinessDataCacheFactory implements Factory<BusinessDataCache> {
  @Override
  public BusinessDataCache get() {
    throw null;
  }
}
