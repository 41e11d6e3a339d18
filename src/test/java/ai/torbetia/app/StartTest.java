package ai.torbetia.app;

import static org.junit.Assert.*;

import android.content.Intent;

import kotlinx.coroutines.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends Harness {
  @Test
  public void launcherOpensMainActivityWithItsPluginsAndUpdateCheck() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(activity.getPackageName());
    assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(launcher, 0).activityInfo.name);
    assertEquals("[TorbetiaIncomingShares, TorbetiaFiles, TorbetiaTransfer, TorbetiaSession, TorbetiaAuthentication, TorbetiaCalls, PushNotifications]",
      activity.getBridge().getPluginNames().toString());

    WebsiteUpdates updates = ReflectionHelpers.getField(activity, "updates");
    controller.pause();
    assertFalse(ReflectionHelpers.<Job>getField(updates, "scheduled").isActive());
    controller.resume();
    assertSame(updates, ReflectionHelpers.getField(activity, "updates"));
    assertTrue(ReflectionHelpers.<Job>getField(updates, "scheduled").isActive());
    controller.pause().stop().destroy();
    assertFalse(CoroutineScopeKt.isActive(ReflectionHelpers.<CoroutineScope>getField(updates, "scope")));
    controller = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
  }
}
