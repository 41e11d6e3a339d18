/*
 * Hands a file staged in the app cache to other apps. open shows it in an external viewer through
 * a FileProvider URI. save copies it into Downloads through MediaStore on Android 10 and later; on
 * older versions the user picks a destination, and the save finishes in onSaveDestination. Both
 * open and save first run stagedFile. A save with a 64-hex savedId is recorded in the
 * "chat-downloads" preferences, which lets checkSaved and openSaved find that copy later.
 */
package ai.torbetia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;
import java.util.UUID;

@CapacitorPlugin(name = "TorbetiaFiles")
public class TorbetiaFilesPlugin extends Plugin {
    /**
     * Turns the call's "uri" into a canonical file and rejects anything that is not a file: URI.
     * As a side effect it prunes stale staged folders each time it runs.
     */
    private File stagedFile(PluginCall call) throws IOException {
        Uri uri = Uri.parse(call.getString("uri", ""));
        File root = new File(getContext().getCacheDir(), "torbetia-files").getCanonicalFile();
        if (!"file".equals(uri.getScheme()) || uri.getPath() == null) throw new IOException("Invalid file.");
        File file = new File(uri.getPath()).getCanonicalFile();
        File parent = file.getParentFile();
        // The file must sit directly in a folder that is itself directly under the cache root, as
        // in torbetia-files/<folder>/<name>. Both paths are canonical, so ".." and symlinks are
        // resolved before the comparison.
        if (parent == null || !root.equals(parent.getParentFile()) || !file.isFile()) throw new IOException("File unavailable.");
        // This throws IllegalArgumentException unless the folder name parses as a UUID. Callers
        // catch Exception, so such a file ends in a reject like any IOException.
        UUID.fromString(parent.getName());
        File[] folders = root.listFiles();
        // Deletes sibling folders last modified more than 24 hours (86,400,000 ms) ago, first
        // their direct children and then the folder. The folder holding the requested file is
        // always kept.
        if (folders != null) for (File old : folders) if (!old.equals(parent) && old.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L) { File[] items = old.listFiles(); if (items != null) for (File item : items) item.delete(); old.delete(); }
        return file;
    }

    /**
     * The extension wins over the supplied type. For example, "report.PDF" maps through "pdf" to
     * application/pdf. A supplied "text/plain; charset=utf-8" is cut to "text/plain" and used only
     * when the extension has no mapping. Anything not shaped like type/subtype falls back to
     * application/octet-stream.
     */
    private String mime(File file, PluginCall call) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String fromExtension = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        String supplied = call.getString("mimeType", "").split(";", 2)[0].trim();
        if (fromExtension != null) return fromExtension;
        return supplied.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+") ? supplied : "application/octet-stream";
    }

    /**
     * Resolves with only a mode: "native-open" once a viewer has launched, or "cancelled" when the
     * picker was dismissed.
     */
    private void complete(PluginCall call, String mode) { JSObject result = new JSObject(); result.put("mode", mode); call.resolve(result); }

    @PluginMethod
    public void open(PluginCall call) {
        try {
            File file = stagedFile(call);
            // getUriForFile throws IllegalArgumentException if no provider with this authority
            // covers the file, which ends in the generic reject below.
            Uri contentUri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
            // The read grant lets the chosen viewer open the content URI without any storage
            // permission of its own.
            Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(contentUri, mime(file, call)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getActivity().startActivity(intent);
            // Resolves as soon as the viewer starts, not when the user closes it.
            complete(call, "native-open");
        } catch (ActivityNotFoundException e) {
            call.reject("No viewer is installed for this file.", "NO_VIEWER");
        } catch (Exception e) {
            call.reject("Could not open this file.", e);
        }
    }

    /**
     * Streams the file in 64 KiB chunks and truncates the destination ("w"). Both streams are
     * closed even when the copy fails.
     */
    private void copy(File source, Uri destination) throws IOException {
        try (FileInputStream input = new FileInputStream(source); OutputStream output = getContext().getContentResolver().openOutputStream(destination, "w")) {
            if (output == null) throw new IOException("Destination unavailable.");
            byte[] buffer = new byte[65536]; int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
        }
    }

    @PluginMethod
    public void save(PluginCall call) {
        ContentResolver resolver = getContext().getContentResolver(); Uri pending = null;
        try {
            File source = stagedFile(call);
            // MediaStore.Downloads needs API 29, so older versions ask the system picker for a
            // destination. The same PluginCall then resumes in onSaveDestination.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime(source, call)).putExtra(Intent.EXTRA_TITLE, source.getName());
                startActivityForResult(call, create, "onSaveDestination"); return;
            }
            // IS_PENDING 1 keeps the entry hidden from other apps until the copy is done. A
            // savedId moves the file into Download/Torbetia instead of Download.
            ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, source.getName()); values.put(MediaStore.MediaColumns.MIME_TYPE, mime(source, call)); values.put(MediaStore.MediaColumns.RELATIVE_PATH, call.getString("savedId") == null ? Environment.DIRECTORY_DOWNLOADS : Environment.DIRECTORY_DOWNLOADS + "/Torbetia"); values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // A failed copy leaves pending set, so the catch deletes the half-written entry.
            pending = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values); if (pending == null) throw new IOException("Downloads unavailable."); copy(source, pending);
            // Clearing IS_PENDING publishes the entry. The update must touch exactly one row, or
            // the entry is deleted as a failure.
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); if (resolver.update(pending, values, null, null) != 1) throw new IOException("Could not finish download.");
            // The download is finished and is kept from here on, even if reporting it fails.
            Uri saved = pending; pending = null;
            getActivity().runOnUiThread(() -> Toast.makeText(getContext(), R.string.file_saved_downloads, Toast.LENGTH_SHORT).show());
            // Resolution happens only after the toast is queued on the UI thread.
            completedSave(call, saved);
        } catch (Exception e) { if (pending != null) resolver.delete(pending, null, null); call.reject("Could not save the file.", e); }
    }

    /**
     * A persistable grant keeps the picked document readable for openSaved after a restart.
     * Providers that refuse it throw SecurityException; that is ignored, and the save still counts
     * as done.
     */
    private void persistReadPermission(Uri uri) { try { getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (SecurityException ignored) {} }

    /**
     * Only a 64-character lowercase hex savedId is recorded: the URI is stored under id and its
     * MediaStore location under id + ".location". For picker saves the location is null, which
     * removes that key. "tracked" tells the caller whether checkSaved and openSaved can find the
     * file.
     */
    private void completedSave(PluginCall call, Uri uri) {
        String id = call.getString("savedId", ""); boolean tracked = id.matches("[a-f0-9]{64}");
        if (tracked) getContext().getSharedPreferences("chat-downloads", Context.MODE_PRIVATE).edit().putString(id, uri.toString()).putString(id + ".location", mediaLocation(uri)).apply();
        JSObject result = new JSObject(); result.put("mode", "native-save"); result.put("tracked", tracked); call.resolve(result);
    }

    private String mediaLocation(Uri uri) {
        // Only MediaStore URIs have a location. Relative path and name are joined directly, e.g.
        // "Download/Torbetia/" + "a.pdf".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !"media".equals(uri.getAuthority())) return null;
        String[] columns = new String[] { MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME };
        // A failing query, or one with no row, gives null instead of an error.
        try (Cursor cursor = getContext().getContentResolver().query(uri, columns, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0) + cursor.getString(1);
        } catch (RuntimeException ignored) {}
        return null;
    }

    /**
     * Returns the stored URI only if the id is well-formed, a record exists, the recorded location
     * still matches and the URI opens for reading; any other case gives null. For example, a
     * record of "Download/Torbetia/a.pdf" for an entry now named b.pdf is refused.
     */
    private Uri readableDownload(PluginCall call) {
        String id = call.getString("id", "");
        if (!id.matches("[a-f0-9]{64}")) return null;
        SharedPreferences prefs = getContext().getSharedPreferences("chat-downloads", Context.MODE_PRIVATE);
        String raw = prefs.getString(id, null);
        if (raw == null) return null;
        Uri uri = Uri.parse(raw);
        String expected = prefs.getString(id + ".location", null);
        // Saves made through the picker have no recorded location, so for them this comparison is
        // skipped.
        if (expected != null && !expected.equals(mediaLocation(uri))) return null;
        // The descriptor is opened only to prove the URI is readable and is closed at once.
        try (ParcelFileDescriptor descriptor = getContext().getContentResolver().openFileDescriptor(uri, "r")) { return descriptor == null ? null : uri; }
        catch (Exception ignored) { return null; }
    }

    @PluginMethod
    public void checkSaved(PluginCall call) {
        // Never rejects: every failure in readableDownload simply reports exists as false.
        JSObject result = new JSObject(); result.put("exists", readableDownload(call) != null); call.resolve(result);
    }

    @PluginMethod
    public void openSaved(PluginCall call) {
        // The FILE_MISSING code covers an unknown id, a moved or renamed entry and an unreadable
        // URI alike.
        Uri uri = readableDownload(call); if (uri == null) { call.reject("File unavailable.", "FILE_MISSING"); return; }
        // The MIME type comes from the provider that owns the saved URI, not from the file name.
        try { getActivity().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, getContext().getContentResolver().getType(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)); complete(call, "native-open"); }
        catch (ActivityNotFoundException e) { call.reject("No viewer is installed for this file.", "NO_VIEWER"); }
        catch (Exception e) { call.reject("Could not open this file.", e); }
    }

    @ActivityCallback
    private void onSaveDestination(PluginCall call, ActivityResult result) {
        // Nothing can be reported without a saved call, so the result is dropped.
        if (call == null) return;
        // Dismissing the picker resolves with "cancelled" rather than rejecting.
        if (result.getResultCode() != Activity.RESULT_OK) { complete(call, "cancelled"); return; }
        Uri destination = result.getData() == null ? null : result.getData().getData();
        // The copy runs off the UI thread. stagedFile is run again here, so the staged file must
        // still exist when the picker returns.
        getBridge().execute(() -> { try { if (destination == null) throw new IOException("No destination."); copy(stagedFile(call), destination); if (call.getString("savedId") != null) persistReadPermission(destination); completedSave(call, destination); } catch (Exception e) { call.reject("Could not save the file.", e); } });
    }
}
