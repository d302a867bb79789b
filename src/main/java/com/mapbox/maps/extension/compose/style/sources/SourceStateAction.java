/*
 * Acts as both an Expected.Transformer and an Expected.Action bound to one SourceState, which
 * every call passes on to the static helpers.
 */
package com.mapbox.maps.extension.compose.style.sources;

import com.mapbox.bindgen.Expected;
import com.mapbox.bindgen.None;

public final class SourceStateAction implements Expected.Transformer, Expected.Action {
  public final SourceState state;
  public final int kind;

  public SourceStateAction(SourceState state, int kindParam) {
    this.kind = kindParam;
    this.state = state;
  }

  @Override
  public Object invoke_2(Object p0) {
    int i =kind;
    Object o=null;
    switch(i){
      case 0:
        o=SourceState$collectBuilderProperty$2.b(this.state, (String)p0);
        break;
      default:
        o=SourceState.a(this.state, (None)p0);
        break;
    }
    return o;
  }

  @Override
  public void run(Object p0) {
    SourceState.b(this.state, (String)p0);
  }
}
