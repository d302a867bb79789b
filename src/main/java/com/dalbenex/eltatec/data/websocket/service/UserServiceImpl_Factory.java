/*
 * Dagger factory for the dependency-free UserServiceImpl. create gives back the single factory
 * held in InstanceHolder, and get or newInstance builds a new UserServiceImpl each time.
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
public final class UserServiceImpl_Factory implements Factory<UserServiceImpl> {
  @Override
  public UserServiceImpl get() {
    return newInstance();
  }

  public static UserServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static UserServiceImpl newInstance() {
    return new UserServiceImpl();
  }

  // The JVM initializes this once, when INSTANCE is first read, not when the outer class loads.
  public static final class InstanceHolder {
    public static final UserServiceImpl_Factory INSTANCE = new UserServiceImpl_Factory();
  }
}
