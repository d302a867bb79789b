package com.mapbox.maps.module.telemetry;

public final class R {
  private R() {
  }

  public static final class dimen {
    public static int mapbox_defaultMultiTapMovementThreshold = 2131166151;

    public static int mapbox_defaultScaleSpanSinceStartThreshold = 2131166152;

    public static int mapbox_defaultShovePixelThreshold = 2131166153;

    public static int mapbox_internalMinSpan23 = 2131166159;

    public static int mapbox_internalMinSpan24 = 2131166160;

    private dimen() {
    }
  }

  public static final class layout {
    public static int activity_dummy = 2131558428;

    private layout() {
    }
  }
}
