/*
 * Exposes native session storage, home-screen widget state and notification cleanup to the web
 * layer as Capacitor methods. Tokens are kept in SecureSession under the fixed keys "access-token"
 * and "remembered-mfa". Writing an empty access token acts as sign-out: it also disables call
 * handling and blanks the widget snapshot. Storage failures reach JavaScript as rejections with
 * generic messages.
 */
package ai.torbetia.app;

import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;

@CapacitorPlugin(name = "TorbetiaSession")
public class TorbetiaSessionPlugin extends Plugin {
  @PluginMethod
  public void hasSystemWidgets(PluginCall call) {
    call.resolve(
      new JSObject().put("kinds", new JSArray(TorbetiaWidgetSnapshot.pinnedKinds(getContext())))
    );
  }

  @PluginMethod
  public void setSystemWidgetSnapshot(PluginCall call) {
    String snapshot = call.getString("json");
    if (snapshot == null) {
      call.reject("Widget snapshot required.");
      return;
    }
    try {
      TorbetiaWidgetSnapshot.write(getContext(), snapshot);
      call.resolve();
    } catch (Exception ignored) {
      call.reject("Could not update the widgets.");
    }
  }

  @PluginMethod
  public void getToken(PluginCall call) {
    try {
      call.resolve(new JSObject().put("token", SecureSession.read(getContext(), "access-token")));
    } catch (Exception ignored) {
      call.reject("Secure session is unavailable.");
    }
  }

  @PluginMethod
  public void setToken(PluginCall call) {
    try {
      String token = call.getString("token", "");
      // Tokens longer than 16384 characters are rejected before storage. A missing token defaults
      // to empty, which counts as sign-out below.
      if (token.length() > 16 * 1024) {
        call.reject("Invalid session.");
        return;
      }
      SecureSession.write(getContext(), "access-token", token);
      // Clearing the session also stops incoming calls from being presented and blanks the
      // widgets. A widget failure is ignored so that sign-out still resolves.
      if (token.isEmpty()) {
        TorbetiaCallService.setEnabled(getContext(), false);
        try { TorbetiaWidgetSnapshot.write(getContext(), ""); } catch (Exception ignored) {}
      }
      call.resolve();
    } catch (Exception ignored) {
      call.reject("Could not save the secure session.");
    }
  }

  @PluginMethod
  public void getRememberedMfa(PluginCall call) {
    try {
      call.resolve(
        new JSObject().put("token", SecureSession.read(getContext(), "remembered-mfa"))
      );
    } catch (Exception ignored) {
      call.reject("Secure verification is unavailable.");
    }
  }

  @PluginMethod
  public void setRememberedMfa(PluginCall call) {
    String token = call.getString("token", "");
    // Remembered-verification tokens are capped at 128 characters, and an absent value stores an
    // empty string.
    if (token.length() > 128) {
      call.reject("Invalid verification token.");
      return;
    }
    try {
      SecureSession.write(getContext(), "remembered-mfa", token);
      call.resolve();
    } catch (Exception ignored) {
      call.reject("Could not save remembered verification.");
    }
  }

  @PluginMethod
  public void pushEnvironment(PluginCall call) {
    call.resolve(new JSObject()
      .put("environment", "production")
      .put("configured", !FirebaseApp.getApps(getContext()).isEmpty()));
  }

  @PluginMethod
  public void setBadge(PluginCall call) {
    // A zero count cancels every active notification except the call's; any other count changes
    // nothing.
    if (call.getInt("count", 0) == 0) {
      NotificationManager manager = getContext().getSystemService(NotificationManager.class);
      // The call notification is matched by id alone, so it is kept whatever its tag.
      for (StatusBarNotification item : manager.getActiveNotifications()) {
        if (item.getId() != TorbetiaCallService.NOTIFICATION) manager.cancel(item.getTag(), item.getId());
      }
    }
    call.resolve();
  }
}
