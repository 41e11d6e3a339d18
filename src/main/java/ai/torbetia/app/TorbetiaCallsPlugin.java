package ai.torbetia.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Joins the web layer to native calls. Call state from TorbetiaCallService arrives as "callState"
 * events and voice shortcuts as "voiceRequest" events; both are kept until the web layer listens.
 * The web layer enables calls, starts an outgoing call, ends the current call and switches the
 * speaker.
 */
@CapacitorPlugin(name = "TorbetiaCalls")
public class TorbetiaCallsPlugin extends Plugin {
  /**
   * Set while the bridge has the plugin loaded; events raised without it are dropped.
   */
  private static volatile TorbetiaCallsPlugin instance;

  @Override public void load() { instance = this; }
  @Override protected void handleOnDestroy() { if (instance == this) instance = null; }

  private static void emit(String event, JSObject data) {
    TorbetiaCallsPlugin plugin = instance;
    if (plugin != null) plugin.notifyListeners(event, data, true);
  }

  /**
   * A null name reaches the web layer as null.
   */
  public static void forwardVoiceRequest(String name) {
    emit("voiceRequest", new JSObject().put("name", name == null ? JSONObject.NULL : name));
  }

  static void publish(JSONObject snapshot) {
    try {
      emit("callState", new JSObject(snapshot.toString()));
    } catch (JSONException ignored) {
    }
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    TorbetiaCallService.setEnabled(getContext(), call.getBoolean("enabled", false));
    call.resolve();
  }

  @PluginMethod
  public void startCall(PluginCall call) {
    try {
      TorbetiaCallService.start(getContext(), call.getData(), "outgoing");
      call.resolve();
    } catch (Exception error) {
      call.reject("Could not start the call.", error);
    }
  }

  @PluginMethod
  public void endCall(PluginCall call) {
    TorbetiaCallService service = TorbetiaCallService.getRunning();
    if (service != null) service.terminate("end");
    call.resolve();
  }

  @PluginMethod
  public void setSpeaker(PluginCall call) {
    TorbetiaCallService service = TorbetiaCallService.getRunning();
    if (service == null || !service.speaker(call.getBoolean("on", false))) {
      call.reject("No such audio route.", "UNAVAILABLE");
      return;
    }
    call.resolve();
  }
}
