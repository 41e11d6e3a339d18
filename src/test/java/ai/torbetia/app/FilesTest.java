package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FilesTest extends Harness {
  private static final String FILES = "TorbetiaFiles";
  private static final String ID = "a".repeat(64);
  private JSObject staged;

  /** The device's MediaStore, as far as the plugin uses it: rows with a path, a name and a file. */
  public static class MediaStoreProvider extends ContentProvider {
    final Map<String, ContentValues> rows = new HashMap<>();

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return "application/pdf"; }
    @Override public int delete(Uri uri, String selection, String[] args) { return rows.remove(uri.toString()) == null ? 0 : 1; }

    @Override public Uri insert(Uri uri, ContentValues values) {
      Uri row = uri.buildUpon().appendPath(String.valueOf(rows.size() + 1)).build();
      rows.put(row.toString(), new ContentValues(values));
      return row;
    }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
      ContentValues row = rows.get(uri.toString());
      if (row != null) row.putAll(values);
      return row == null ? 0 : 1;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      ContentValues row = rows.get(uri.toString());
      MatrixCursor cursor = new MatrixCursor(projection);
      if (row != null) cursor.addRow(new Object[] { row.getAsString(projection[0]) + "/", row.getAsString(projection[1]) });
      return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
      File file = new File(getContext().getCacheDir(), "media-" + uri.getLastPathSegment());
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }
  }

  @Before
  public void stage() throws Exception {
    File file = new File(activity.getCacheDir(), "torbetia-files/" + UUID.randomUUID() + "/report.pdf");
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), "%PDF");
    staged = new JSObject().put("uri", Uri.fromFile(file).toString()).put("mimeType", "application/pdf; charset=binary").put("savedId", ID);
  }

  @Test
  public void openShowsTheStagedFileThroughTheFileProvider() throws Exception {
    assertEquals("native-open", call(FILES, "open", staged).getString("mode"));
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    assertEquals("ai.torbetia.app.fileprovider", view.getData().getAuthority());
    assertEquals("%PDF", new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes()));

    File outside = new File(activity.getCacheDir(), "torbetia-files/not-a-uuid/x.pdf");
    outside.getParentFile().mkdirs();
    outside.createNewFile();
    assertEquals("Could not open this file.", reject(FILES, "open", new JSObject().put("uri", Uri.fromFile(outside).toString())));
  }

  @Test
  public void saveToDownloadsIsTrackedAndOpenedAgain() throws Exception {
    MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    assertEquals("{\"mode\":\"native-save\",\"tracked\":true}", call(FILES, "save", staged).toString());
    assertEquals("Saved to Downloads", ShadowToast.getTextOfLatestToast());
    ContentValues row = media.rows.values().iterator().next();
    assertEquals("Download/Torbetia", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    JSObject saved = new JSObject().put("id", ID);
    assertEquals(true, call(FILES, "checkSaved", saved).getBoolean("exists"));
    call(FILES, "openSaved", saved);
    assertEquals("media", shadowOf(activity).getNextStartedActivity().getData().getAuthority());

    // Renamed or moved since: the entry counts as missing.
    row.put(MediaStore.MediaColumns.DISPLAY_NAME, "other.pdf");
    assertEquals(false, call(FILES, "checkSaved", saved).getBoolean("exists"));
    assertEquals("File unavailable./FILE_MISSING", reject(FILES, "openSaved", saved));
  }

  @Test
  public void belowApi29SaveGoesThroughThePicker() throws Exception {
    Robolectric.setupContentProvider(MediaStoreProvider.class, "picked");
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      java.util.concurrent.CompletableFuture<JSObject> result = send(FILES, "save", staged);
      Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
      assertEquals("report.pdf", create.getStringExtra(Intent.EXTRA_TITLE));
      shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/doc/1")));
      await(result::isDone);
      assertEquals("{\"mode\":\"native-save\",\"tracked\":true}", result.get().toString());
      assertEquals("%PDF", new String(activity.getContentResolver().openInputStream(Uri.parse("content://picked/doc/1")).readAllBytes()));

      result = send(FILES, "save", staged);
      shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
      assertEquals("cancelled", result.get().getString("mode"));
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }
  }
}
