/*
 * Packs an id and a Value into an Expected.Action. When it runs, it forwards them with its
 * argument to one of two terrain helpers chosen by kind.
 */
package com.mapbox.maps.extension.compose.style.terrain;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;
import com.mapbox.bindgen.Value;

public final class TerrainPropertyAction implements Expected.Action {
  public final String id;
  public final Value value;
  public final int kind;

  public TerrainPropertyAction(String id, Value value, int kindParam) {
    this.kind = kindParam;
    this.id = id;
    this.value = value;
  }

  @Override
  public final void run(Object p0) {
    int i =kind;
    // kind 0 expects a None argument; any other value, such as 1 or -3, expects a String, and a
    // mismatch throws ClassCastException at the cast.
    switch(i){
      case 0:
        TerrainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.b(this.id, this.value, (None)p0);
        break;
      default:
        TerrainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.c(this.id, this.value, (String)p0);
        break;
    }
  }
}
