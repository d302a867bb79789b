// Stand-in for the Getui push SDK (not served here): the SDK's push service, a plain Service
// (there is no push server to connect to).
package com.igexin.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
  public PushService() {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
