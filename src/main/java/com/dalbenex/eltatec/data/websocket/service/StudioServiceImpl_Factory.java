/*
 * Supplies StudioServiceImpl, which takes no dependencies, through one shared factory returned by
 * create. get forwards to newInstance and so yields a new StudioServiceImpl on every call.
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
public final class StudioServiceImpl_Factory implements Factory<StudioServiceImpl> {
  @Override
  public StudioServiceImpl get() {
    return newInstance();
  }

  public static StudioServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static StudioServiceImpl newInstance() {
    return new StudioServiceImpl();
  }

  // The holder defers creating the shared factory until its first use.
  public static final class InstanceHolder {
    public static final StudioServiceImpl_Factory INSTANCE = new StudioServiceImpl_Factory();
  }
}
