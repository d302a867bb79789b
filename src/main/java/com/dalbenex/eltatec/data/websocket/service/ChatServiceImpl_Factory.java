/*
 * Dagger factory for ChatServiceImpl, which takes no dependencies. create always returns the one
 * shared factory instance, while get and newInstance build a new ChatServiceImpl on each call.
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
public final class ChatServiceImpl_Factory implements Factory<ChatServiceImpl> {
  @Override
  public ChatServiceImpl get() {
    return newInstance();
  }

  public static ChatServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ChatServiceImpl newInstance() {
    return new ChatServiceImpl();
  }

  // The JVM initializes this holder on first access to INSTANCE, so one factory is created once
  // and then reused.
  public static final class InstanceHolder {
    public static final ChatServiceImpl_Factory INSTANCE = new ChatServiceImpl_Factory();
  }
}
