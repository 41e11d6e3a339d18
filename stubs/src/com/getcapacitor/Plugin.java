/*
 * Stand-in for Capacitor's Plugin base class (npm @capacitor/android): the bridge, context and
 * activity, load and destroy hooks, listeners with events kept until a listener comes, and
 * startActivityForResult to a named @ActivityCallback. See README.md, "Stand-ins".
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class Plugin {
  protected Bridge bridge;
  private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
  private final Map<String, List<JSObject>> retained = new HashMap<>();

  public Bridge getBridge() {
    return bridge;
  }

  public Context getContext() {
    return bridge.getContext();
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public void load() {}

  protected void handleOnDestroy() {}

  protected void notifyListeners(String eventName, JSObject data) {
    notifyListeners(eventName, data, false);
  }

  protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
    List<Consumer<JSObject>> targets;
    synchronized (this) {
      List<Consumer<JSObject>> registered = listeners.get(eventName);
      if (registered == null || registered.isEmpty()) {
        if (retainUntilConsumed) retained.computeIfAbsent(eventName, key -> new ArrayList<>()).add(data);
        return;
      }
      targets = new ArrayList<>(registered);
    }
    for (Consumer<JSObject> listener : targets) listener.accept(data);
  }

  /** The web layer's addListener: events kept for this name are delivered at once. */
  public void addListener(String eventName, Consumer<JSObject> listener) {
    List<JSObject> waiting;
    synchronized (this) {
      listeners.computeIfAbsent(eventName, key -> new ArrayList<>()).add(listener);
      waiting = retained.remove(eventName);
    }
    if (waiting != null) waiting.forEach(listener);
  }

  protected void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(this, call, intent, callbackName);
  }
}
