// Stand-in for the Mapbox bindgen runtime (not served here): the empty value of an Expected.
package com.mapbox.bindgen;

public final class None {
  private static final None INSTANCE = new None();

  private None() {}

  public static None getInstance() {
    return INSTANCE;
  }
}
