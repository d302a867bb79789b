/*
 * Dagger factory that builds LocalData, which has no dependencies. The factory itself is shared:
 * create returns one instance. Each get call still makes a new LocalData.
 */
package com.dalbenex.eltatec.data.local;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class LocalData_Factory implements Factory<LocalData> {
  @Override
  public LocalData get() {
    return newInstance();
  }

  public static LocalData_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static LocalData newInstance() {
    return new LocalData();
  }

  // INSTANCE lives in a nested holder, so the JVM creates it on first access, which is when create
  // first reads it.
  public static final class InstanceHolder {
    public static final LocalData_Factory INSTANCE = new LocalData_Factory();
  }
}
