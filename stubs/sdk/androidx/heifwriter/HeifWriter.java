// Stand-in for androidx.heifwriter (not served here). There is no HEIF encoder in the JVM: the
// writer keeps the bitmaps it is given and, on stop, writes the last one to the path (JPEG at the
// quality set).
package androidx.heifwriter;

import android.graphics.Bitmap;
import android.os.Handler;
import java.io.FileOutputStream;
import java.io.IOException;

public final class HeifWriter implements AutoCloseable {
  public static final int INPUT_MODE_BITMAP = 2;

  private final String path;
  private final int quality;
  private Bitmap frame;
  private boolean started;

  private HeifWriter(String path, int quality) {
    this.path = path;
    this.quality = quality;
  }

  public void start() {
    started = true;
  }

  public void addBitmap(Bitmap bitmap) {
    if (!started) throw new IllegalStateException("not started");
    frame = bitmap;
  }

  public void stop(long timeoutMs) throws IOException {
    if (!started) throw new IllegalStateException("not started");
    started = false;
    if (frame == null) return;
    try (FileOutputStream out = new FileOutputStream(path)) {
      frame.compress(Bitmap.CompressFormat.JPEG, quality, out);
    }
  }

  @Override
  public void close() {
    started = false;
    frame = null;
  }

  public static final class Builder {
    private final String path;
    private int quality = 100;

    public Builder(String path, int width, int height, int inputMode) {
      this.path = path;
    }

    public Builder setQuality(int quality) {
      this.quality = quality;
      return this;
    }

    public Builder setHandler(Handler handler) {
      return this;
    }

    public HeifWriter build() {
      return new HeifWriter(path, quality);
    }
  }
}
