/*
 * Base class for GameLocationService that lazily builds a Hilt ServiceComponentManager. On
 * onCreate, it injects the service through its generated entry point before the platform Service's
 * onCreate runs.
 */
package com.dalbenex.eltatec.service;

import android.app.Service;

import androidx.annotation.CallSuper;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_GameLocationService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Set before injecting, so a second call to inject returns without injecting again.
   */
  private boolean injected = false;

  public Hilt_GameLocationService() {
  }

  public ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final Object generatedComponent() {
    return componentManager().generatedComponent();
  }

  @Override
  @CallSuper
  public void onCreate() {
    inject();
    super.onCreate();
  }

  public void inject() {
    if (!injected) {
      injected = true;
      // generatedComponent returns the service component, which is cast to the entry-point
      // interface to reach injectGameLocationService.
      GameLocationService_GeneratedInjector injector = ((GameLocationService_GeneratedInjector) generatedComponent());
      GameLocationService service = UnsafeCasts.unsafeCast(this);
      injector.injectGameLocationService(service);
    }
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // The volatile field and the second null check under the lock make sure only one manager is
    // created even if several threads call at once.
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }
}
