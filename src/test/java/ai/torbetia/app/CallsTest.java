package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.*;

import androidx.core.telecom.internal.utils.*;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import java.util.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTelecomManager;

@RunWith(RobolectricTestRunner.class)
public class CallsTest extends Harness {
  private final String id = UUID.randomUUID().toString();
  private ServiceController<TorbetiaCallService> service;
  private ShadowTelecomManager telecom;
  private List<JSObject> states;

  @Before
  public void calls() throws Exception {
    // Robolectric's telecom carries core-telecom's ConnectionService path, not the platform's
    // transactional API of SDK 34+, so core-telecom is told the device is at SDK 33.
    Utils.Companion.setUtils$core_telecom(new BuildVersionAdapter() {
      @Override public boolean hasInvalidBuildVersion() { return false; }
      @Override public int getCurrentSdk() { return 33; }
    });
    telecom = shadowOf(activity.getSystemService(TelecomManager.class));
    states = listen("TorbetiaCalls", "callState");
    call("TorbetiaCalls", "setEnabled", new JSObject().put("enabled", true));
  }

  /** Hands the intents started for TorbetiaCallService to it, as the system does. */
  private void deliver() {
    for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(TorbetiaCallService.class, intent).create();
      service.withIntent(intent).startCommand(0, 1);
    }
    idleMainLooper();
  }

  private void ring(Bundle data) {
    TorbetiaMessagingService messaging = Robolectric.buildService(TorbetiaMessagingService.class).create().get();
    messaging.onMessageReceived(new RemoteMessage(data));
    deliver();
  }

  private Bundle ringing(long expiresAt) {
    Bundle data = new Bundle();
    data.putString("type", "CALL_RINGING");
    data.putString("callId", id);
    data.putString("callCredential", "credential");
    data.putString("callerName", "Ada");
    data.putString("expiresAt", String.valueOf(expiresAt));
    return data;
  }

  private String last(String key) {
    return states.get(states.size() - 1).optString(key);
  }

  private Notification notification() {
    return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(7201);
  }

  private Intent saved(String extra) {
    return shadowOf((PendingIntent) notification().extras.getParcelable(extra)).getSavedIntent();
  }

  private Connection ringAndConnect() {
    ring(ringing(System.currentTimeMillis() + 20_000));
    Connection connection = telecom.allowIncomingCall(telecom.getLastIncomingCall());
    idleMainLooper();
    return connection;
  }

  @Test
  public void ringingPushRingsAndAnswerIntentAnswers() throws Exception {
    ringAndConnect();
    assertEquals("ringing", last("phase"));
    assertEquals("Ada", last("callerName"));
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    assertEquals("Incoming calls", notifications.getNotificationChannel(notification().getChannelId()).getName());
    Intent answer = saved(Notification.EXTRA_ANSWER_INTENT);
    assertEquals(id, answer.getStringExtra("callId"));
    controller.newIntent(answer);
    deliver();
    assertEquals("active", last("phase"));
    assertEquals("Call in progress", notification().extras.getString(Notification.EXTRA_TITLE));
    call("TorbetiaCalls", "endCall", NONE);
    assertEquals("ended", last("phase"));
    assertEquals("end", last("reason"));
    assertTrue(shadowOf(service.get()).isStoppedBySelf());
  }

  @Test
  public void declineAndTelecomAnswer() throws Exception {
    Connection connection = ringAndConnect();
    service.withIntent(saved(Notification.EXTRA_DECLINE_INTENT)).startCommand(0, 2);
    idleMainLooper();
    assertEquals("decline", last("reason"));
    assertEquals(Connection.STATE_DISCONNECTED, connection.getState());

    // Answered from the system's call screen instead.
    Connection second = ringAndConnect();
    second.onAnswer();
    idleMainLooper();
    assertEquals("active", last("phase"));
  }

  @Test
  public void unansweredCallEndsAsMissed() throws Exception {
    ring(ringing(System.currentTimeMillis() + 300));
    telecom.allowIncomingCall(telecom.getOnlyIncomingCall());
    Thread.sleep(400);
    idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    assertEquals("missed", last("reason"));
  }

  @Test
  public void badOrUnwantedPushesRingNothing() throws Exception {
    Bundle blank = ringing(System.currentTimeMillis() + 20_000);
    blank.putString("callCredential", " ");
    ring(blank);
    Bundle noId = ringing(System.currentTimeMillis() + 20_000);
    noId.remove("callId");
    ring(noId);
    call("TorbetiaSession", "setToken", new JSObject().put("token", ""));
    ring(ringing(System.currentTimeMillis() + 20_000));
    assertNull(service);
    assertTrue(states.isEmpty());
  }

  @Test
  public void outgoingCallAndSpeaker() throws Exception {
    call("TorbetiaCalls", "startCall", new JSObject().put("callId", id).put("callCredential", "credential").put("callerName", "Bob"));
    deliver();
    Connection connection = telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
    idleMainLooper();
    assertEquals("outgoing", last("phase"));
    assertEquals("No such audio route./UNAVAILABLE", reject("TorbetiaCalls", "setSpeaker", new JSObject().put("on", true)));
    // Telecom reports the routes and a mute; the next state carries both.
    connection.onCallAudioStateChanged(new CallAudioState(true, CallAudioState.ROUTE_EARPIECE, CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER));
    idleMainLooper();
    assertEquals("true", last("muted"));
    assertEquals("[\"SPEAKER\",\"EARPIECE\"]", last("endpoints"));
    call("TorbetiaCalls", "setSpeaker", new JSObject().put("on", true));
  }

  @Test
  public void voiceShortcutReachesTheWebLayer() throws Exception {
    controller.newIntent(new Intent("ai.torbetia.app.START_VOICE_CALL").putExtra("identifier", "a@b"));
    controller.newIntent(new Intent("ai.torbetia.app.START_VOICE_CALL").putExtra("identifier", "123"));
    // Kept until the web layer listens.
    List<JSObject> requests = listen("TorbetiaCalls", "voiceRequest");
    assertEquals("a@b", requests.get(0).getString("name"));
    assertEquals(JSONObject.NULL, requests.get(1).get("name"));
  }

  @Test
  public void otherPushesAndTokensReachThePushPlugin() throws Exception {
    List<JSObject> received = listen("PushNotifications", "pushNotificationReceived");
    List<JSObject> tokens = listen("PushNotifications", "registration");
    TorbetiaMessagingService messaging = Robolectric.buildService(TorbetiaMessagingService.class).create().get();
    Bundle data = new Bundle();
    data.putString("type", "MESSAGE");
    messaging.onMessageReceived(new RemoteMessage(data));
    messaging.onNewToken("fcm-token");
    assertEquals("MESSAGE", received.get(0).getJSONObject("data").getString("type"));
    assertEquals("fcm-token", tokens.get(0).getString("value"));
  }
}
