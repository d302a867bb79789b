/*
 * Supplies ExperienceServiceImpl, which has no dependencies. The factory itself is a single,
 * lazily created object returned by create, while every get produces a separate
 * ExperienceServiceImpl through newInstance.
 */
package com.dalbenex.eltatec.data.websocket.service;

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
public final class ExperienceServiceImpl_Factory implements Factory<ExperienceServiceImpl> {
  @Override
  public ExperienceServiceImpl get() {
    return newInstance();
  }

  public static ExperienceServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  // Callers outside Dagger can use this static method directly; it keeps no state and caches
  // nothing.
  public static ExperienceServiceImpl newInstance() {
    return new ExperienceServiceImpl();
  }

  public static final class InstanceHolder {
    public static final ExperienceServiceImpl_Factory INSTANCE = new ExperienceServiceImpl_Factory();
  }
}
