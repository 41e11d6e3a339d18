/*
 * Stand-in for Capacitor's BridgeActivity (npm @capacitor/android), here a plain Activity: the real one
 * is an AppCompat activity whose resources don't link here (README.md, "Stand-ins"). Plug-ins
 * registered before onCreate are loaded onto the Bridge there; the screen holds the WebView that
 * the web layer runs in, pointed at its start page.
 */
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public class BridgeActivity extends Activity {
  protected Bridge bridge;
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bridge = new Bridge(this, initialPlugins);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl("https://localhost/");
  }

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    bridge.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (bridge != null) bridge.onDestroy();
  }
}
