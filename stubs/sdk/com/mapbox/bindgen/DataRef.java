// Stand-in for the Mapbox bindgen runtime (not served here): a reference to a byte buffer.
package com.mapbox.bindgen;

import java.nio.ByteBuffer;

public final class DataRef {
  private final ByteBuffer buffer;

  public DataRef(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public ByteBuffer getBuffer() {
    return buffer;
  }
}
