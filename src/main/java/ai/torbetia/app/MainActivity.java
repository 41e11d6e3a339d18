/*
 * Hosts the Capacitor web bridge with the app's native plugins and turns launch intents into call
 * or share actions. The plugins are registered before super.onCreate, and each intent, the first
 * one or a later one, is first checked for a call action and then handed to
 * TorbetiaIncomingSharesPlugin. A WebsiteUpdates helper follows the activity lifecycle: it is
 * created on the first resume, paused on pause and closed on destroy.
 */
package ai.torbetia.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Created lazily in onResume, so it can still be null in onPause or onDestroy, hence the null
   * checks there.
   */
  private WebsiteUpdates updates;

  @Override
  public void onResume() {
    super.onResume();
    if (updates == null) updates = new WebsiteUpdates(this);
    updates.resume();
  }

  @Override
  public void onPause() {
    if (updates != null) updates.pause();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (updates != null) updates.close();
    super.onDestroy();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Capacitor builds the bridge from the registered plugins inside super.onCreate, so
    // registration has to come first.
    registerPlugin(TorbetiaIncomingSharesPlugin.class);
    registerPlugin(TorbetiaFilesPlugin.class);
    registerPlugin(TorbetiaTransferPlugin.class);
    registerPlugin(TorbetiaSessionPlugin.class);
    registerPlugin(TorbetiaAuthenticationPlugin.class);
    registerPlugin(TorbetiaCallsPlugin.class);
    super.onCreate(savedInstanceState);
    handleCallIntent(getIntent());
    TorbetiaIncomingSharesPlugin.receive(this, getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleCallIntent(intent);
    TorbetiaIncomingSharesPlugin.receive(this, intent);
  }

  /**
   * An ANSWER intent passes its callId to TorbetiaCallService and returns; a START_VOICE_CALL intent
   * forwards a name, which falls back to the identifier only when that contains "@", e.g.
   * identifier "a@b" with no name gives "a@b", while "123" gives null.
   */
  private void handleCallIntent(Intent intent) {
    if (intent != null && "ai.torbetia.app.ANSWER".equals(intent.getAction())) {
      TorbetiaCallService.answerFromActivity(this, intent.getStringExtra("callId"));
      return;
    }
    if (intent == null || !"ai.torbetia.app.START_VOICE_CALL".equals(intent.getAction())) return;
    String name = intent.getStringExtra("name");
    String identifier = intent.getStringExtra("identifier");
    if (name == null && identifier != null && identifier.contains("@")) name = identifier;
    // Resetting the action and extras means getIntent() no longer carries the request, so a later
    // pass over the same intent will not start the call again.
    intent.setAction(Intent.ACTION_MAIN);
    intent.removeExtra("name");
    intent.removeExtra("identifier");
    TorbetiaCallsPlugin.forwardVoiceRequest(name);
  }
}
