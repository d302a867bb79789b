/*
 * Dagger factory for SmartUploadServiceImpl, which has no constructor arguments. create returns
 * one shared factory held in InstanceHolder, and each get builds a new SmartUploadServiceImpl.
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
public final class SmartUploadServiceImpl_Factory implements Factory<SmartUploadServiceImpl> {
  @Override
  public SmartUploadServiceImpl get() {
    return newInstance();
  }

  public static SmartUploadServiceImpl_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SmartUploadServiceImpl newInstance() {
    return new SmartUploadServiceImpl();
  }

  // JVM class loading runs this initializer once, the first time create reads INSTANCE.
  public static final class InstanceHolder {
    public static final SmartUploadServiceImpl_Factory INSTANCE = new SmartUploadServiceImpl_Factory();
  }
}
