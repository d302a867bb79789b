// Stand-in for the Mapbox bindgen runtime (not served here): a JSON-like value (boolean, number,
// string, list or map) that style and settings calls take.
package com.mapbox.bindgen;

import java.util.HashMap;
import java.util.List;

public final class Value {
  private final Object contents;

  public Value(boolean value) { contents = value; }
  public Value(long value) { contents = value; }
  public Value(double value) { contents = value; }
  public Value(String value) { contents = value; }
  public Value(List<Value> value) { contents = value; }
  public Value(HashMap<String, Value> value) { contents = value; }

  public Object getContents() {
    return contents;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Value && java.util.Objects.equals(contents, ((Value) other).contents);
  }

  @Override
  public int hashCode() {
    return java.util.Objects.hashCode(contents);
  }

  @Override
  public String toString() {
    return String.valueOf(contents);
  }
}
