/*
 * Packs an id and a Value into an Expected.Action. Its run forwards them, with the action's
 * argument, to one of six rain or snow helpers selected by kind.
 */
package com.mapbox.maps.extension.compose.style.precipitations;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;
import com.mapbox.bindgen.Value;

public final class PrecipitationPropertyAction implements Expected.Action {
  public final String id;
  public final Value value;
  public final int kind;

  public PrecipitationPropertyAction(String id, Value value, int kindParam) {
    this.kind = kindParam;
    this.id = id;
    this.value = value;
  }

  @Override
  public final void run(Object p0) {
    int i =kind;
    // Mapping: kinds 0 and 1 go to rain with a None, 2 to rain with a String, 3 to snow with a
    // None, 4 to snow with a String. Any other value, for example 5, 9 or -1, goes to the default
    // snow helper with a None. The argument type must fit the chosen case, or the cast throws
    // ClassCastException.
    switch(i){
      case 0:
        RainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.g(this.id, this.value, (None)p0);
        break;
      case 1:
        RainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.h(this.id, this.value, (None)p0);
        break;
      case 2:
        RainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.c(this.id, this.value, (String)p0);
        break;
      case 3:
        SnowStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.b(this.id, this.value, (None)p0);
        break;
      case 4:
        SnowStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.d(this.id, this.value, (String)p0);
        break;
      default:
        SnowStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.c(this.id, this.value, (None)p0);
        break;
    }
  }
}
