package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SharesTest extends Harness {
  private static final String SHARES = "TorbetiaIncomingShares";

  private Uri file(String name, String content) {
    Uri uri = Uri.parse("content://other.app/" + name);
    shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content.getBytes()));
    return uri;
  }

  private Intent sendAll(int count) {
    ArrayList<Uri> files = new ArrayList<>();
    for (int i = 0; i < count; i++) files.add(file("f" + i, "file " + i));
    return new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
  }

  private String read(String id, int index, int offset) throws Exception {
    return call(SHARES, "read", new JSObject().put("id", id).put("index", index).put("offset", offset)).getString("data");
  }

  @Test
  public void sharesAreStoredListedReadAndAcknowledged() throws Exception {
    List<JSObject> changed = listen(SHARES, "changed");
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_STREAM, file("a", "alpha")));
    controller.newIntent(sendAll(2));
    JSONArray shares = call(SHARES, "list", NONE).getJSONArray("shares");
    assertEquals(2, shares.length());
    JSONObject first = shares.getJSONObject(0);
    assertEquals("hello", first.getString("text"));
    assertEquals("{\"name\":\"shared-file\",\"type\":\"application\\/octet-stream\",\"size\":5}", first.getJSONArray("files").get(0).toString());
    assertEquals(2, shares.getJSONObject(1).getJSONArray("files").length());
    String id = first.getString("id");
    assertEquals("YWxwaGE=", read(id, 0, 0));
    assertEquals("", read(id, 0, 5));
    await(() -> changed.size() == 2);

    call(SHARES, "acknowledge", new JSObject().put("id", id));
    assertEquals(1, call(SHARES, "list", NONE).getJSONArray("shares").length());
  }

  @Test
  public void refusedSharesStoreNothing() throws Exception {
    controller.newIntent(sendAll(11));
    await(() -> ShadowToast.shownToastCount() == 1);
    assertEquals("Torbetia: Share up to 10 files at a time.", ShadowToast.getTextOfLatestToast());
    controller.newIntent(new Intent(Intent.ACTION_SEND));
    await(() -> ShadowToast.shownToastCount() == 2);
    assertEquals("Torbetia: No content was shared.", ShadowToast.getTextOfLatestToast());
    Uri own = Uri.parse("content://ai.torbetia.app.fileprovider/files/x");
    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, own));
    await(() -> ShadowToast.shownToastCount() == 3);
    assertEquals("Torbetia: The source must grant access to this file.", ShadowToast.getTextOfLatestToast());
    assertEquals(0, call(SHARES, "list", NONE).getJSONArray("shares").length());

    controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("b", "beta")));
    String id = call(SHARES, "list", NONE).getJSONArray("shares").getJSONObject(0).getString("id");
    assertEquals("Cannot read shared file", reject(SHARES, "read", new JSObject().put("id", "../" + id.substring(3)).put("index", 0).put("offset", 0)));
    assertEquals("Cannot read shared file", reject(SHARES, "read", new JSObject().put("id", id).put("index", 0).put("offset", 5)));
    assertEquals("Cannot read shared file", reject(SHARES, "read", new JSObject().put("id", id).put("index", 10).put("offset", 0)));
  }
}
