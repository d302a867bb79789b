/*
 * Packs a map, an id, a value and an applier into an Expected.Action. When run with a String, it
 * forwards all of them to the rain or snow helper chosen by kind.
 */
package com.mapbox.maps.extension.compose.style.precipitations;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;
import com.mapbox.maps.MapboxMap;

public final class PrecipitationMapPropertyAction implements Expected.Action {
  public final MapboxMap mapboxMap;
  public final String id;
  public final Object applier;
  public final Value value;
  public final int kind;

  public PrecipitationMapPropertyAction(Object applier, MapboxMap mapboxMap, String id, Value value, int kindParam) {
    this.kind = kindParam;
    this.mapboxMap = mapboxMap;
    this.id = id;
    this.applier = applier;
    this.value = value;
  }

  @Override
  public final void run(Object p0) {
    int i =kind;
    // kind 0 selects the rain path; any other value, whether 1, 5 or negative, falls to snow. The
    // applier must be of the class for that path and the argument a String, or the casts throw
    // ClassCastException.
    switch(i){
      case 0:
        RainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.b((RainStateApplier)this.applier, this.mapboxMap, this.id, this.value, (String)p0);
        break;
      default:
        SnowStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.h((SnowStateApplier)this.applier, this.mapboxMap, this.id, this.value, (String)p0);
        break;
    }
  }
}
