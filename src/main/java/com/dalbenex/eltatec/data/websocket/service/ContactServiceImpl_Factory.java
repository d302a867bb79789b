/*
 * Provides ContactServiceImpl objects, which need no dependencies, through a single factory
 * reached by create. Each get or newInstance call constructs a fresh ContactServiceImpl.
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
public final class ContactServiceImpl_Factory implements Factory<ContactServiceImpl> {
  @Override
  public ContactServiceImpl get() {
    return newInstance();
  }

  public static ContactServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static ContactServiceImpl newInstance() {
    return new ContactServiceImpl();
  }

  // Nested so that INSTANCE is only built when InstanceHolder is first touched, which happens in
  // create.
  public static final class InstanceHolder {
    public static final ContactServiceImpl_Factory INSTANCE = new ContactServiceImpl_Factory();
  }
}
