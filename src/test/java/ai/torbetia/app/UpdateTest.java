/*
 * Drives the app's update check against a local HTTPS server. For paths ending in .json the server
 * returns the current manifest text, for any other path the signed build at target/update.apk, and
 * it counts every request. The installed package is given the certificate stored under the alias
 * torbetia, and a shadow package manager reports the APK's JAR signer, so the app can compare the
 * two. check publishes a manifest, advances the main looper until the next check is due, waits for
 * the expected requests and returns the latest dialog. Tests then press its buttons and inspect
 * the activities started.
 */
package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.*;
import java.security.*;
import java.util.HexFormat;
import java.util.concurrent.TimeUnit;
import java.util.jar.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateTest.ArchiveSignatures.class)
public class UpdateTest extends Harness {
  /**
   * Robolectric parses an APK but can't verify its signature; here the JDK checks the build's JAR
   * signature and reports its signer, as the device would.
   */
  @Implements(className = "android.app.ApplicationPackageManager")
  public static class ArchiveSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      PackageInfo info = super.getPackageArchiveInfo(path, 0);
      try (JarFile jar = new JarFile(path, true)) {
        JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
        // JarEntry.getCertificates returns null until the entry's stream has been read to the end,
        // so the bytes are read and discarded first.
        jar.getInputStream(manifest).readAllBytes();
        info.signatures = new Signature[] { new Signature(manifest.getCertificates()[0].getEncoded()) };
        return info;
      } catch (Exception e) {
        return null;
      }
    }
  }

  /**
   * Incremented on the server's threads and read by the test thread.
   */
  private final AtomicInteger requests = new AtomicInteger();
  private HttpsServer server;
  private byte[] apk;
  /**
   * Set by the test thread and read by the server's handler thread, so it is volatile to make each
   * new manifest visible there.
   */
  private volatile String manifest;

  @Before
  public void serve() throws Exception {
    ShadowAlertDialog.reset();
    apk = Files.readAllBytes(Paths.get("target/update.apk"));
    server = https(exchange -> {
      byte[] body = exchange.getRequestURI().getPath().endsWith(".json") ? manifest.getBytes() : apk;
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
      requests.incrementAndGet();
    });
    shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
      new Signature[] { new Signature(keys().getCertificate("torbetia").getEncoded()) };
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Serves the signed build 28 the build made, announced as build with hash, and runs the check that is due. */
  private AlertDialog check(int build, String sha256, long wait, boolean offered) throws Exception {
    // With no hash given, the real SHA-256 of the served APK is announced. Passing 64 zeros makes
    // the announced hash disagree with the download.
    String hash = sha256 != null ? sha256 : HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
    manifest = "{\"build\":" + build + ",\"file\":\"Torbetia-Android-1.1.2-build28.apk\",\"bytes\":" + apk.length + ",\"sha256\":\"" + hash + "\"}";
    // A build above 19 is expected to fetch the APK after the manifest, giving two more requests.
    // Build 19 or lower stops after the manifest, giving one. For example, from 0 requests, build
    // 28 waits for 2.
    int expected = requests.get() + (build > 19 ? 2 : 1);
    idleMainLooper(wait, TimeUnit.MILLISECONDS);
    await(() -> requests.get() >= expected);
    if (offered) await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    // The pause and the final idle let main-thread work posted after the last request run before
    // the dialog is read.
    Thread.sleep(300);
    idleMainLooper();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    idleMainLooper();
  }

  @Test
  public void verifiedReleaseIsOfferedUntilLaterThenInstalled() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    AlertDialog dialog = check(28, null, 2_000, true);
    assertEquals("Update ready", shadowOf(dialog).getTitle().toString());
    click(dialog, DialogInterface.BUTTON_NEGATIVE);
    ShadowAlertDialog.reset();
    // Pausing and resuming after Later must not bring the offer back.
    controller.pause().resume();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    // The next check, 4 hours after a good one, finds the verified download and offers it again.
    idleMainLooper(4, TimeUnit.HOURS);
    await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
    Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
    assertEquals("application/vnd.android.package-archive", install.getType());
    // The install intent points at the downloaded APK through the app's file provider under the
    // updates path, not at a file URI.
    assertEquals("content://ai.torbetia.app.fileprovider/updates/Torbetia-Android-1.1.2-build28.apk", install.getDataString());
  }

  @Test
  public void installWithoutPermissionAsksForItFirst() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    click(check(28, null, 2_000, true), DialogInterface.BUTTON_POSITIVE);
    // Without install permission, the positive button opens the unknown-sources settings screen
    // instead of the installer.
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // Once permission is granted, resuming the activity goes on to the install.
    controller.pause().resume();
    assertEquals("application/vnd.android.package-archive", shadowOf(activity.getApplication()).getNextStartedActivity().getType());
  }

  @Test
  public void oldBuildOrWrongHashOffersNothing() throws Exception {
    assertNull(check(19, null, 2_000, false));
    // The next check is due 4 hours after a good one, not 15 minutes.
    idleMainLooper(15, TimeUnit.MINUTES);
    Thread.sleep(500);
    // Only the single manifest request of the build 19 check has been made, so no check ran 15
    // minutes later.
    assertEquals(1, requests.get());
    // A check 4 hours later gets an APK whose hash disagrees with the manifest, and no dialog
    // appears.
    assertNull(check(28, "0".repeat(64), 4 * 3_600_000, false));
  }
}
