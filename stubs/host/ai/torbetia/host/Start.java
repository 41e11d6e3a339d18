/*
 * The start: the host's part that a phone's launcher and system play. It resolves the manifest's
 * launcher intent, starts that activity under Robolectric and prints the plug-ins on its bridge and
 * what the screen holds. Run it with the README's start command.
 */
package ai.torbetia.host;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;


import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void launch() throws Exception {
    AndroidKeyStoreProvider.install();
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
    ResolveInfo target = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
    launcher.setClassName(target.activityInfo.packageName, target.activityInfo.name);
    Class<? extends BridgeActivity> type = Class.forName(target.activityInfo.name).asSubclass(BridgeActivity.class);
    BridgeActivity activity = Robolectric.buildActivity(type, launcher).setup().get();
    System.out.println("Started " + activity.getComponentName().flattenToShortString() + " from the launcher intent");
    System.out.println("Plug-ins on the bridge: " + activity.getBridge().getPluginNames());
    System.out.println("The screen holds:");
    print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
  }

  private static void print(View view, String indent) {
    String detail = view instanceof WebView ? " showing " + shadowOf((WebView) view).getLastLoadedUrl() : "";
    System.out.println(indent + view.getClass().getSimpleName() + detail);
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
  }
}
