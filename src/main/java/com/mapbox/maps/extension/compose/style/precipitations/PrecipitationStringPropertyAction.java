/*
 * Packs a text, an id and a Value into an Expected.Action. Running it with a String hands them, in
 * the order text, value, id, argument, to the rain or snow helper.
 */
package com.mapbox.maps.extension.compose.style.precipitations;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;

public final class PrecipitationStringPropertyAction implements Expected.Action {
  public final String text;
  public final String id;
  public final Value value;
  public final int kind;

  public PrecipitationStringPropertyAction(String text, String id, Value value, int kindParam) {
    this.kind = kindParam;
    this.text = text;
    this.id = id;
    this.value = value;
  }

  @Override
  public final void run(Object p0) {
    int i =kind;
    // kind 0 takes the rain path; any other value takes snow.
    switch(i){
      case 0:
        RainStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.d(this.text, this.value, this.id, (String)p0);
        break;
      default:
        SnowStateApplier$startCollectingPropertyFlows$collectNewPropertiesJob$1$1$emit$updatePropertyJob$1$1.g(this.text, this.value, this.id, (String)p0);
        break;
    }
  }
}
