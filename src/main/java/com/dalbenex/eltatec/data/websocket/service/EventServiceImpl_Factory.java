/*
 * Dagger factory for the dependency-free EventServiceImpl. create hands back one shared factory,
 * and get delegates to newInstance, which calls the no-argument constructor every time.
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
public final class EventServiceImpl_Factory implements Factory<EventServiceImpl> {
  @Override
  public EventServiceImpl get() {
    return newInstance();
  }

  public static EventServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static EventServiceImpl newInstance() {
    return new EventServiceImpl();
  }

  // The holder class defers building the shared factory until create first reads INSTANCE.
  public static final class InstanceHolder {
    public static final EventServiceImpl_Factory INSTANCE = new EventServiceImpl_Factory();
  }
}
