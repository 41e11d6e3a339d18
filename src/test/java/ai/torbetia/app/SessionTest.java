package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Harness {
  @Test
  public void tokenIsStoredEncryptedAndReadBack() throws Exception {
    assertEquals(JSONObject.NULL, call("TorbetiaSession", "getToken", NONE).opt("token"));
    call("TorbetiaSession", "setToken", new JSObject().put("token", "secret-token"));
    assertEquals("secret-token", call("TorbetiaSession", "getToken", NONE).getString("token"));
    String stored = activity.getSharedPreferences("secure-session", 0).getString("access-token", "");
    assertFalse(stored.isEmpty() || stored.contains("secret-token"));
  }

  @Test
  public void emptyTokenSignsOut() throws Exception {
    TorbetiaCallService.setEnabled(activity, true);
    ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
    int inbox = widgets.createWidget(InboxTorbetiaWidget.class, R.layout.torbetia_widget);
    TorbetiaWidgetSnapshot.write(activity, "{\"version\":1,\"refresh\":\"Synced\"}");
    call("TorbetiaSession", "setToken", new JSObject().put("token", ""));
    assertEquals("", call("TorbetiaSession", "getToken", NONE).getString("token"));
    assertFalse(TorbetiaCallService.enabled(activity));
    TextView label = widgets.getViewFor(inbox).findViewById(R.id.widget_label);
    assertEquals("Open Torbetia to refresh", label.getText().toString());
  }

  @Test
  public void tokensOverTheirLimitsAreRefused() throws Exception {
    assertEquals("Invalid session.", reject("TorbetiaSession", "setToken", new JSObject().put("token", "x".repeat(16 * 1024 + 1))));
    call("TorbetiaSession", "setRememberedMfa", new JSObject().put("token", "m".repeat(128)));
    assertEquals("Invalid verification token.", reject("TorbetiaSession", "setRememberedMfa", new JSObject().put("token", "m".repeat(129))));
    assertEquals("m".repeat(128), call("TorbetiaSession", "getRememberedMfa", NONE).getString("token"));
  }

  @Test
  public void pushEnvironmentAndBadge() throws Exception {
    JSObject environment = call("TorbetiaSession", "pushEnvironment", NONE);
    assertEquals("production", environment.getString("environment"));
    assertFalse(environment.getBoolean("configured"));
    NotificationManager manager = activity.getSystemService(NotificationManager.class);
    Notification notification = new Notification.Builder(activity, "c").setSmallIcon(R.drawable.ic_stat_torbetia).build();
    manager.notify(7201, notification);
    manager.notify(5, notification);
    call("TorbetiaSession", "setBadge", new JSObject().put("count", 3));
    assertEquals(2, shadowOf(manager).size());
    call("TorbetiaSession", "setBadge", new JSObject().put("count", 0));
    assertEquals(1, shadowOf(manager).size());
    assertTrue(shadowOf(manager).getNotification(7201) != null);
  }
}
