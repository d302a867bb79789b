// Stand-in for the Getui push SDK (not served here): the service the SDK calls back with the
// client id, messages and command results. A notification message arrives as the start intent
// (extras title, content, intentUri) from the SDK's PushService.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
  public GTIntentService() {}

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && intent.getStringExtra("title") != null) {
      onNotificationMessageArrived(this, new GTNotificationMessage(intent.getStringExtra("title"),
          intent.getStringExtra("content"), intent.getStringExtra("intentUri")));
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public abstract void onReceiveServicePid(Context context, int pid);

  public abstract void onReceiveClientId(Context context, String clientid);

  public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

  public abstract void onNotificationMessageClicked(Context context, GTNotificationMessage msg);

  public abstract void onNotificationMessageArrived(Context context, GTNotificationMessage msg);

  public abstract void onReceiveOnlineState(Context context, boolean online);

  public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);
}
