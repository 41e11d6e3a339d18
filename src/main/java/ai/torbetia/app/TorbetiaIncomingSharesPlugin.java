/*
 * Receives files and text shared into the app and passes them to the web layer in pieces. receive
 * copies each shared content URI into a fresh UUID folder under incoming-shares as parts named 0,
 * 1 and so on, writes share.json last and fires a "changed" event. The web side then calls list to
 * get every share.json, read to pull each part in base64 chunks, and acknowledge to delete the
 * folder. All of this work is queued on one single-thread executor, so it runs one task at a time
 * in the order it was submitted.
 */
package ai.torbetia.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.widget.Toast;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@CapacitorPlugin(name = "TorbetiaIncomingShares")
public class TorbetiaIncomingSharesPlugin extends Plugin {
    /**
     * Set in load and cleared on destroy; it is read from the IO thread. While it is null no event
     * fires, and the share waits on disk for the next list.
     */
    private static volatile TorbetiaIncomingSharesPlugin instance;
    /**
     * A single thread means a share being written, listed, read or removed never overlaps another
     * task.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();

    private static File root(Context context) { return new File(context.getFilesDir(), "incoming-shares"); }
    /**
     * Deletes depth first, because File.delete fails on a directory that still has children.
     */
    private static void remove(File file) { File[] children = file.listFiles(); if (children != null) for (File child : children) remove(child); file.delete(); }

    @Override public void load() { instance = this; }
    @Override protected void handleOnDestroy() { if (instance == this) instance = null; }

    /**
     * Static so the activity can pass share intents here whether or not a plugin instance is
     * loaded. Intents other than SEND and SEND_MULTIPLE are ignored.
     */
    public static void receive(Activity activity, Intent intent) {
        if (intent == null || (!Intent.ACTION_SEND.equals(intent.getAction()) && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction()))) return;
        // The copy keeps the original action for the worker after the intent's own action is reset
        // below.
        Intent source = new Intent(intent);
        // Keep the share from being handled again when the activity's intent is reused.
        intent.setAction(Intent.ACTION_MAIN);
        IO.execute(() -> {
            File folder = new File(root(activity), UUID.randomUUID().toString());
            try {
                // The LinkedHashSet drops a URI that appears both in EXTRA_STREAM and in ClipData,
                // and keeps share order so part numbers follow it.
                Set<Uri> sources = new LinkedHashSet<>();
                Parcelable stream = Intent.ACTION_SEND.equals(source.getAction()) ? source.getParcelableExtra(Intent.EXTRA_STREAM) : null;
                if (stream instanceof Uri) sources.add((Uri) stream);
                ArrayList<Uri> streams = Intent.ACTION_SEND_MULTIPLE.equals(source.getAction()) ? source.getParcelableArrayListExtra(Intent.EXTRA_STREAM) : null;
                if (streams != null) sources.addAll(streams);
                ClipData clip = source.getClipData();
                if (clip != null) for (int i = 0; i < clip.getItemCount(); i++) { Uri uri = clip.getItemAt(i).getUri(); if (uri != null) sources.add(uri); }
                // The 10-file cap is checked before any folder is created.
                if (sources.size() > 10) throw new IOException("Share up to 10 files at a time.");
                if (!folder.mkdirs()) throw new IOException("Cannot store shared files.");
                JSArray files = new JSArray(); long total = 0;
                for (Uri uri : sources) {
                    // file: URIs and URIs from the app's own fileprovider authority are refused,
                    // so only another app's content grant is copied.
                    if (!"content".equals(uri.getScheme()) || (activity.getPackageName() + ".fileprovider").equals(uri.getAuthority())) throw new IOException("The source must grant access to this file.");
                    String name = "shared-file"; try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) { if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) name = cursor.getString(0); }
                    // The display name is cut to its last segment after backslashes become
                    // slashes, so "..\docs\a.txt" becomes "a.txt". Parts are stored under their
                    // index, and the name is metadata only.
                    name = new File(name.replace('\\', '/')).getName(); String type = activity.getContentResolver().getType(uri); File part = new File(folder, String.valueOf(files.length()));
                    long size = 0; try (InputStream input = activity.getContentResolver().openInputStream(uri); FileOutputStream output = new FileOutputStream(part)) {
                        if (input == null) throw new IOException("Shared file is unavailable.");
                        // Limits are 250 MiB per file and 500 MiB across the share. They are
                        // checked before each chunk is written, so no part is ever larger than the
                        // limit.
                        byte[] buffer = new byte[65536]; for (int n; (n = input.read(buffer)) != -1;) { size += n; total += n; if (size > 250L * 1024 * 1024 || total > 500L * 1024 * 1024) throw new IOException("Shared files exceed the size limit."); output.write(buffer, 0, n); }
                    }
                    JSObject file = new JSObject(); file.put("name", name); file.put("type", type == null ? "application/octet-stream" : type); file.put("size", size); files.put(file);
                }
                CharSequence text = source.getCharSequenceExtra(Intent.EXTRA_TEXT);
                JSObject share = new JSObject(); share.put("id", folder.getName()); share.put("text", text == null ? "" : text.toString()); share.put("files", files);
                // A share with neither files nor text is rejected here, and the catch removes its
                // folder.
                if (files.length() == 0 && (text == null || text.length() == 0)) throw new IOException("No content was shared.");
                // share.json is written last; list skips folders without it and read refuses them,
                // so a half-copied share stays invisible.
                try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(folder, "share.json")), StandardCharsets.UTF_8)) { writer.write(share.toString()); }
                TorbetiaIncomingSharesPlugin listener = instance;
                // The event carries no data, so the listener has to call list to fetch the shares.
                if (listener != null) activity.runOnUiThread(() -> listener.notifyListeners("changed", new JSObject()));
            } catch (Exception e) { remove(folder); activity.runOnUiThread(() -> Toast.makeText(activity, "Torbetia: " + e.getMessage(), Toast.LENGTH_LONG).show()); }
        });
    }

    /**
     * Only a 36-character run of hex digits and hyphens, the UUID shape, is accepted. With no
     * slashes or dots allowed, the path stays inside the root folder.
     */
    private File folder(PluginCall call) throws IOException {
        String id = call.getString("id", ""); if (!id.matches("[a-fA-F0-9-]{36}")) throw new IOException("Invalid share."); return new File(root(getContext()), id);
    }

    @PluginMethod public void list(PluginCall call) { IO.execute(() -> {
        // Walks folders oldest first, deleting those older than 24 hours and skipping any without
        // share.json. Each remaining file is parsed back into a JSObject.
        try { JSArray shares = new JSArray(); File[] folders = root(getContext()).listFiles(); if (folders != null) { Arrays.sort(folders, Comparator.comparingLong(File::lastModified)); for (File folder : folders) { if (folder.lastModified() < System.currentTimeMillis() - 24L * 60 * 60 * 1000) { remove(folder); continue; } File details = new File(folder, "share.json"); if (!details.isFile()) continue; try (InputStream input = new FileInputStream(details); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) { byte[] buffer = new byte[8192]; for (int n; (n = input.read(buffer)) != -1;) bytes.write(buffer, 0, n); shares.put(new JSObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8))); } } }
            JSObject result = new JSObject(); result.put("shares", shares); call.resolve(result);
        } catch (Exception e) { call.reject("Cannot read shared files", e); }
    }); }

    @PluginMethod public void read(PluginCall call) { IO.execute(() -> {
        // index 0 to 9 matches the 10-file cap. Each call returns up to 512 KiB from offset, and
        // offset equal to the length returns empty data. For example, a 1,200,000-byte part read
        // at offsets 0, 524288 and 1048576 yields 524288, 524288 and 151424 bytes.
        try { int index = call.getInt("index", -1); int offset = call.getInt("offset", -1); if (index < 0 || index >= 10 || offset < 0) throw new IOException("Invalid shared file."); File folder = folder(call); if (!new File(folder, "share.json").isFile()) throw new IOException("Shared file expired."); try (RandomAccessFile file = new RandomAccessFile(new File(folder, String.valueOf(index)), "r")) { if (offset > file.length()) throw new IOException("Invalid offset."); file.seek(offset); byte[] bytes = new byte[(int) Math.min(512L * 1024, file.length() - offset)]; file.readFully(bytes); JSObject result = new JSObject(); result.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)); call.resolve(result); } }
        catch (Exception e) { call.reject("Cannot read shared file", e); }
    }); }

    /**
     * Removes the whole folder. An unknown but well-formed id still resolves, because removing a
     * missing folder does nothing.
     */
    @PluginMethod public void acknowledge(PluginCall call) { IO.execute(() -> { try { remove(folder(call)); call.resolve(); } catch (Exception e) { call.reject("Cannot clear share", e); } }); }
}
