/*
 * Routes each incoming Firebase message. Messages whose data type is CALL_RINGING start the call
 * service as an incoming call, while all other messages and refreshed tokens go to the Capacitor
 * push plugin.
 */
package ai.torbetia.app;

import android.util.Log;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;

public class TorbetiaMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (!"CALL_RINGING".equals(message.getData().get("type"))) {
      PushNotificationsPlugin.sendRemoteMessage(message);
      return;
    }
    // When calling is disabled, ringing messages are dropped silently and never reach the push
    // plugin either.
    if (!TorbetiaCallService.enabled(this)) return;
    try {
      TorbetiaCallService.start(this, new JSONObject(message.getData()), "incoming");
    } catch (Exception ignored) {
      Log.w("TorbetiaCalls", "Incoming call could not be presented");
    }
  }

  @Override
  public void onNewToken(String token) {
    PushNotificationsPlugin.onNewToken(token);
  }
}
