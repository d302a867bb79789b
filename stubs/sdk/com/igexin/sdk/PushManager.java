// Stand-in for the Getui push SDK (com.igexin.sdk, not served here). There is no push server, so
// no client id is ever assigned (getClientid answers null); the manager keeps the alias bound.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
  private static final PushManager INSTANCE = new PushManager();

  private boolean initialized;
  private String alias;

  public static PushManager getInstance() {
    return INSTANCE;
  }

  public void initialize(Context context) {
    initialized = true;
  }

  boolean isInitialized() {
    return initialized;
  }

  public String getClientid(Context context) {
    return null;
  }

  public boolean bindAlias(Context context, String alias) {
    if (!initialized) return false;
    this.alias = alias;
    return true;
  }

  public boolean unBindAlias(Context context, String alias, boolean isSelf) {
    if (!initialized || alias == null || !alias.equals(this.alias)) return false;
    this.alias = null;
    return true;
  }
}
