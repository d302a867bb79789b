/*
 * Acts as both an Expected.Transformer and an Expected.Action.
 */
package com.mapbox.maps.extension.compose.style.sources;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.Value;

public final class SourceDataTransformAction implements Expected.Transformer, Expected.Action {
  public final int kind;

  public SourceDataTransformAction(int kindParam) {
    this.kind = kindParam;
  }

  @Override
  public Object invoke_2(Object p0) {
    int i =kind;
    Object o=null;
    switch(i){
      case 0:
        o=SourceState$collectBuilderProperty$2.c((Value)p0);
        break;
      default:
        o=SourceState.c((String)p0);
        break;
    }
    return o;
  }

  @Override
  public void run(Object p0) {
    SourceState$launchCollectGeoJsonData$1.h((String)p0);
  }
}
