/*
 * Stand-in for the push plug-in of npm @capacitor/push-notifications, whose Android part is built on
 * the real Capacitor bridge (README.md, "Stand-ins"). The bridge loads it as an installed plug-in;
 * a new FCM token and every message handed on reach its listeners, kept until one listens.
 */
package com.capacitorjs.plugins.pushnotifications;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

@CapacitorPlugin(name = "PushNotifications")
public class PushNotificationsPlugin extends Plugin {
  private static volatile PushNotificationsPlugin instance;

  @Override
  public void load() {
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    if (instance == this) instance = null;
  }

  public static void onNewToken(String token) {
    PushNotificationsPlugin plugin = instance;
    if (plugin != null) plugin.notifyListeners("registration", new JSObject().put("value", token), true);
  }

  public static void sendRemoteMessage(RemoteMessage message) {
    PushNotificationsPlugin plugin = instance;
    if (plugin == null) return;
    JSObject data = new JSObject();
    for (Map.Entry<String, String> entry : message.getData().entrySet()) data.put(entry.getKey(), entry.getValue());
    plugin.notifyListeners("pushNotificationReceived", new JSObject().put("id", message.getMessageId()).put("data", data), true);
  }
}
