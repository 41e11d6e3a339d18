/*
 * Stand-in for Capacitor's Bridge (npm @capacitor/android). The real one is built on AppCompat and a
 * WebView that runs the web layer, neither of which runs here (README.md, "Stand-ins"). This one
 * loads the registered plug-ins and the installed ones listed in assets/capacitor.plugins.json, and
 * is the web layer's entry: call(plugin, method, data) runs the @PluginMethod of that name on the
 * caller's thread and returns its promise; addListener subscribes to a plug-in's events. execute
 * runs work off the main thread, and activity results go to the named @ActivityCallback.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;

public class Bridge {
  private final Activity activity;
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();
  private final Map<Integer, Object[]> pendingResults = new HashMap<>();
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private int nextRequestCode = 1000;

  Bridge(Activity activity, List<Class<? extends Plugin>> registered) {
    this.activity = activity;
    try {
      for (Class<? extends Plugin> type : registered) load(type);
      try (InputStream input = activity.getAssets().open("capacitor.plugins.json")) {
        JSONArray installed = new JSONArray(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        for (int i = 0; i < installed.length(); i++) {
          load(Class.forName(installed.getJSONObject(i).getString("classpath")).asSubclass(Plugin.class));
        }
      }
    } catch (Exception e) {
      throw new IllegalStateException("Could not load the plug-ins", e);
    }
  }

  private void load(Class<? extends Plugin> type) throws ReflectiveOperationException {
    Plugin plugin = type.getDeclaredConstructor().newInstance();
    plugin.bridge = this;
    plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
    plugin.load();
  }

  public Context getContext() {
    return activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public Set<String> getPluginNames() {
    return plugins.keySet();
  }

  public void execute(Runnable runnable) {
    // Tasks run on a cached thread pool here, so several may run at once. Capacitor's Bridge posts
    // them to one background handler thread, which runs them one after another.
    executor.execute(runnable);
  }

  public CompletableFuture<JSObject> call(String pluginName, String methodName, JSObject data) {
    CompletableFuture<JSObject> result = new CompletableFuture<>();
    PluginCall call = new PluginCall(data, result);
    Plugin plugin = plugins.get(pluginName);
    try {
      Method method = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
      if (method == null || !method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException();
      method.invoke(plugin, call);
    } catch (NoSuchMethodException e) {
      call.reject("\"" + pluginName + "." + methodName + "()\" is not implemented on android", "UNIMPLEMENTED");
    } catch (InvocationTargetException e) {
      call.reject(String.valueOf(e.getCause().getMessage()), e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
    } catch (IllegalAccessException e) {
      call.reject(e.getMessage(), e);
    }
    return result;
  }

  public void addListener(String pluginName, String eventName, Consumer<JSObject> listener) {
    plugins.get(pluginName).addListener(eventName, listener);
  }

  void startActivityForResult(Plugin plugin, PluginCall call, Intent intent, String callbackName) {
    int requestCode = nextRequestCode++;
    pendingResults.put(requestCode, new Object[] { plugin, call, callbackName });
    activity.startActivityForResult(intent, requestCode);
  }

  void onActivityResult(int requestCode, int resultCode, Intent data) {
    Object[] pending = pendingResults.remove(requestCode);
    if (pending == null) return;
    try {
      Method callback = pending[0].getClass().getDeclaredMethod((String) pending[2], PluginCall.class, ActivityResult.class);
      if (!callback.isAnnotationPresent(ActivityCallback.class)) throw new NoSuchMethodException((String) pending[2]);
      callback.setAccessible(true);
      callback.invoke(pending[0], pending[1], new ActivityResult(resultCode, data));
    } catch (ReflectiveOperationException e) {
      ((PluginCall) pending[1]).reject("Activity result was not handled", e);
    }
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    executor.shutdown();
  }
}
