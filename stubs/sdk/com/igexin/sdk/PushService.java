// Stand-in for the Getui push SDK (not served here): the SDK's push service. There is no push
// server to connect to: a notification message reaches this service as its start intent (extras
// title, content, intentUri). As the SDK does, it shows the notification (the app's icon; a tap
// opens the intent URI) and hands the message on to the app's GTIntentService.
package com.igexin.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import java.net.URISyntaxException;

public class PushService extends Service {
  private static final String CHANNEL_ID = "getui";
  private static int nextNotificationId = 1;

  public PushService() {}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent == null || intent.getStringExtra("title") == null || !PushManager.getInstance().isInitialized()) {
      return START_NOT_STICKY;
    }
    NotificationManager notifications = getSystemService(NotificationManager.class);
    if (notifications.getNotificationChannel(CHANNEL_ID) == null) {
      notifications.createNotificationChannel(
          new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_HIGH));
    }
    Intent open;
    try {
      open = Intent.parseUri(intent.getStringExtra("intentUri"), Intent.URI_INTENT_SCHEME);
    } catch (URISyntaxException | NullPointerException e) {
      open = getPackageManager().getLaunchIntentForPackage(getPackageName());
    }
    open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    int id = nextNotificationId++;
    int icon = getApplicationInfo().icon;
    Notification notification = new Notification.Builder(this, CHANNEL_ID)
        .setSmallIcon(icon)
        .setLargeIcon(Icon.createWithResource(this, icon))
        .setContentTitle(intent.getStringExtra("title"))
        .setContentText(intent.getStringExtra("content"))
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(this, id, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
        .build();
    notifications.notify(id, notification);
    Class<?> intentService = intentService();
    if (intentService != null) {
      startService(new Intent(this, intentService).putExtras(intent));
    }
    return START_NOT_STICKY;
  }

  /** The app's GTIntentService, found among the services its manifest declares. */
  private Class<?> intentService() {
    try {
      ServiceInfo[] services = getPackageManager()
          .getPackageInfo(getPackageName(), PackageManager.GET_SERVICES).services;
      for (ServiceInfo service : services) {
        Class<?> type = Class.forName(service.name);
        if (GTIntentService.class.isAssignableFrom(type)) return type;
      }
    } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
      return null;
    }
    return null;
  }
}
