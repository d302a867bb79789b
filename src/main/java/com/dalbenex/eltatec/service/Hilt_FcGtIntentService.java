/*
 * Base class for FcGtIntentService that lazily creates a Hilt ServiceComponentManager and injects
 * the service once, from onCreate, before the push SDK parent's onCreate runs.
 */
package com.dalbenex.eltatec.service;

import androidx.annotation.CallSuper;

import com.igexin.sdk.GTIntentService;

import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

public abstract class Hilt_FcGtIntentService extends GTIntentService implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  /**
   * Set before the injector is looked up, so a repeated call to inject returns without doing the
   * work again.
   */
  private boolean injected = false;

  public Hilt_FcGtIntentService() {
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
    // Injection comes before super.onCreate, the same order used by the other Hilt service bases.
    inject();
    super.onCreate();
  }

  public void inject() {
    if (!injected) {
      injected = true;
      FcGtIntentService_GeneratedInjector injector = ((FcGtIntentService_GeneratedInjector) generatedComponent());
      FcGtIntentService service = UnsafeCasts.unsafeCast(this);
      // The injector has no members to inject; only its presence is checked.
      injector.getClass();
    }
  }

  @Override
  public final ServiceComponentManager componentManager() {
    // Double-checked locking is used here. The volatile field lets the unlocked read skip the lock
    // once the manager is set, and the second check under the lock stops two threads from each
    // creating a manager.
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
