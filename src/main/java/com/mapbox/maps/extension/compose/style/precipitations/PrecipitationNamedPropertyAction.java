/*
 * Packs a map, an id, a value, a property name and an applier into an Expected.Action. Running it
 * with a None forwards them to the rain or snow helper picked by kind.
 */
package com.mapbox.maps.extension.compose.style.precipitations;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;
import com.mapbox.bindgen.Value;
import com.mapbox.maps.MapboxMap;

public final class PrecipitationNamedPropertyAction implements Expected.Action {
  public final MapboxMap mapboxMap;
  public final String propertyName;
  public final String id;
  public final Object applier;
  public final Value value;
  public final int kind;

  public PrecipitationNamedPropertyAction(Object applier, MapboxMap mapboxMap, String id, Value value, String propertyName, int kindParam) {
    this.kind = kindParam;
    this.mapboxMap = mapboxMap;
    this.id = id;
    this.value = value;
    this.propertyName = propertyName;
    this.applier = applier;
  }

  @Override
  public final void run(Object p0) {
    int i =kind;
    // kind 0 goes to rain and every other value to snow. The applier must match that path's class,
    // and run must receive a None; anything else throws ClassCastException at the cast.
    switch(i){
      case 0:
        RainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.i((RainStateApplier)this.applier, this.mapboxMap, this.id, this.value, this.propertyName, (None)p0);
        break;
      default:
        SnowStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.i((SnowStateApplier)this.applier, this.mapboxMap, this.id, this.value, this.propertyName, (None)p0);
        break;
    }
  }
}
