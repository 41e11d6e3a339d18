/*
 * Runs file transfers in a foreground service so they keep going while the app is in the
 * background. The plugin puts a Transfer into the static tasks map and starts the service with its
 * id. onStartCommand hands the task to a three-thread pool, and when it ends it is removed and the
 * service stops once the map is empty. Each Transfer validates its request, streams either an
 * upload from a file or a download to a file over HTTPS, sends throttled progress, and settles its
 * PluginCall. One ongoing notification and a partial wake lock last for the service's lifetime.
 */
package ai.torbetia.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class TorbetiaTransferService extends Service {
  private static final String CHANNEL = "torbetia_file_transfers";
  /**
   * Shared with TorbetiaTransferPlugin: an entry lives from registration in start until its run
   * finishes, and an empty map is the signal to stop.
   */
  static final ConcurrentHashMap<String, Transfer> tasks = new ConcurrentHashMap<>();
  /**
   * Only the tasks handed to this instance's executor, so onTimeout and onDestroy cancel what is
   * actually running.
   */
  private final Set<Transfer> active = ConcurrentHashMap.newKeySet();
  /**
   * At most three transfers run at once, and further ones wait in the executor queue.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool(3);
  private PowerManager.WakeLock wake;

  @Override
  public void onCreate() {
    super.onCreate();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.transfer_channel), NotificationManager.IMPORTANCE_LOW));
    Notification notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_stat_torbetia).setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.transfer_active)).setOngoing(true).setProgress(0, 0, true).setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)).build();
    // The single notification id 4208 covers all transfers. From API 29 the service declares the
    // data sync type.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(4208, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    else startForeground(4208, notification);
    wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Torbetia:FileTransfer");
    // 35 × 60 × 1000 = 2,100,000 ms, which is longer than the largest read timeout a transfer
    // allows (1,800,000 ms). onDestroy releases the lock earlier if it is still held.
    wake.acquire(35 * 60 * 1000L);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an id no longer in tasks gives nothing to run.
    String id = intent == null ? null : intent.getStringExtra("id");
    Transfer task = id == null ? null : tasks.get(id);
    if (task != null) {
      active.add(task);
      executor.execute(() -> {
        try {
          task.run();
        } finally {
          active.remove(task);
          tasks.remove(task.id);
          // The stop check is posted to the main thread, where onStartCommand also runs. Because
          // it tests tasks and not active, a transfer that is registered but whose start command
          // has not yet arrived keeps the service alive.
          new Handler(getMainLooper()).post(() -> {
            if (tasks.isEmpty()) {
              stopForeground(STOP_FOREGROUND_REMOVE);
              stopSelf();
            }
          });
        }
      });
    } else if (tasks.isEmpty()) stopSelf();
    // The service is not recreated after the process is killed. A recreated service would have
    // nothing to resume, because PluginCalls live only in memory.
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Called by the system when the foreground time limit is hit. Cancelling makes each running
    // transfer reject with CANCELLED.
    active.forEach(Transfer::cancel);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Cancelling makes running copy loops fail at their next check, and shutdown stops the
    // executor from taking new work.
    active.forEach(Transfer::cancel);
    executor.shutdown();
    if (wake != null && wake.isHeld()) wake.release();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Holds one validated request together with its live progress. The worker thread writes bytes,
   * total and connection, while the plugin reads them through status and cancel.
   */
  static class Transfer {
    final String id;
    final PluginCall call;
    final Consumer<JSObject> observer;
    final URL url;
    final File upload;
    final File download;
    volatile long bytes;
    volatile long total;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
    /**
     * Touched only by the worker thread, through publish.
     */
    long lastEvent;

    Transfer(Context context, PluginCall call, Consumer<JSObject> observer) throws Exception {
      this.call = call;
      this.observer = observer;
      id = call.getString("id", "");
      // Rejects any id that is not a UUID with IllegalArgumentException, which start turns into a
      // rejection.
      UUID.fromString(id);
      url = new URL(call.getString("url", ""));
      // Only https URLs without user info are accepted.
      if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) throw new IOException("HTTPS required");
      upload = file(context, call.getString("uploadPath"), "torbetia-transfers");
      download = file(context, call.getString("downloadPath"), "torbetia-files");
      // Exactly one of upload or download must be given
      if ((upload == null) == (download == null)) throw new IOException("Choose upload or download");
      // && binds tighter than ||. An upload must therefore be an existing file sent to one of the
      // two listed hosts, while downloads have no host restriction.
      if (upload != null && !upload.isFile() || upload != null && !Set.of("api.filehub.example", "api2.filehub.example").contains(url.getHost())) throw new IOException("Invalid upload");
    }

    /**
     * Accepts only a file: URI whose canonical path is exactly two levels under cacheDir/rootName,
     * with a UUID-named middle directory, e.g. cache/torbetia-files/<uuid>/a.pdf. Canonicalisation
     * resolves ".." and links before the comparison, and a null value means the direction was not
     * requested.
     */
    private File file(Context context, String value, String rootName) throws Exception {
      if (value == null) return null;
      URI uri = URI.create(value);
      if (!"file".equals(uri.getScheme())) throw new IOException("Local file required");
      File file = new File(uri).getCanonicalFile();
      File root = new File(context.getCacheDir(), rootName).getCanonicalFile();
      if (!file.getParentFile().getParentFile().equals(root)) throw new IOException("Invalid staging path");
      UUID.fromString(file.getParentFile().getName());
      return file;
    }

    JSObject progress() {
      return new JSObject().put("id", id).put("bytes", bytes).put("total", total);
    }

    /**
     * Sends at most one event per 100 ms unless force is set, e.g. calls at 0, 40 and 120 ms send
     * only the first and the last.
     */
    void publish(boolean force) {
      long now = SystemClock.elapsedRealtime();
      if (!force && now - lastEvent < 100) return;
      lastEvent = now;
      observer.accept(progress());
    }

    /**
     * Disconnecting breaks a blocked read or write so the cancel takes effect at once. The flag
     * catches every other point through check().
     */
    void cancel() {
      cancelled = true;
      HttpURLConnection value = connection;
      if (value != null) value.disconnect();
    }

    void check() throws IOException {
      // Stop on demand
      if (cancelled) throw new IOException("Cancelled");
    }

    HttpURLConnection openConnection() throws IOException {
      return (HttpURLConnection) url.openConnection();
    }

    void run() {
      try {
        check();
        connection = openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30_000);
        // The timeout is clamped to 30 s–30 min with a default of 20 min: 10,000 becomes 30,000,
        // and 5,000,000 becomes 1,800,000.
        connection.setReadTimeout(Math.max(30_000, Math.min(1_800_000, call.getInt("timeout", 1_200_000))));
        connection.setRequestMethod(upload == null ? "GET" : call.getString("method", "POST"));
        JSObject headers = call.getObject("headers", new JSObject());
        for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
          String key = keys.next();
          // Cookie, Host and Content-Length from the caller are dropped, and the length comes from
          // fixed-length streaming instead.
          if (!key.equalsIgnoreCase("Cookie") && !key.equalsIgnoreCase("Host") && !key.equalsIgnoreCase("Content-Length")) connection.setRequestProperty(key, headers.getString(key));
        }
        if (upload != null) {
          total = upload.length();
          connection.setDoOutput(true);
          // Fixed-length mode streams the file without buffering the whole body in memory.
          connection.setFixedLengthStreamingMode(total);
          // Stream files directly
          try (InputStream input = new FileInputStream(upload); OutputStream output = connection.getOutputStream()) {
            copy(input, output, true);
          }
        }
        check();
        int status = connection.getResponseCode();
        JSObject responseHeaders = new JSObject();
        // The null key is the HTTP status line. Repeated headers are joined with ", ".
        connection.getHeaderFields().forEach((key, values) -> {
          if (key != null) responseHeaders.put(key, String.join(", ", values));
        });
        if (download != null) {
          // The failure goes to the catch block, which deletes the download file.
          if (status < 200 || status >= 300) throw new IOException("Download HTTP " + status);
          // Length is unknown for encoded bodies
          total = connection.getContentEncoding() == null ? connection.getContentLengthLong() : 0;
          try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(download)) {
            copy(input, output, true);
          }
          // Compares against the advertised length only when one is known.
          if (total > 0 && bytes != total) throw new IOException("Incomplete download");
          check();
          call.resolve(new JSObject().put("status", status));
        } else {
          // Error responses are read from the error stream, which can be null, hence the guard.
          InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
          ByteArrayOutputStream body = new ByteArrayOutputStream();
          if (input != null) try (input) {
            // Cap metadata responses
            copy(input, body, false);
          }
          check();
          call.resolve(new JSObject().put("status", status).put("headers", responseHeaders).put("data", body.toString(StandardCharsets.UTF_8.name())));
        }
      } catch (Exception error) {
        // Any failure, including a cancel, removes the partly written download.
        if (download != null) download.delete();
        // The cancelled flag picks the message and code, so a cancel that shows up as a socket
        // error from disconnect still reports CANCELLED.
        call.reject(cancelled ? "Transfer cancelled." : "File transfer failed.", cancelled ? "CANCELLED" : "TRANSFER_FAILED", error);
      } finally {
        if (connection != null) connection.disconnect();
      }
    }

    /**
     * Copies in 64 KiB chunks and checks for a cancel before each write. With report set it adds
     * to bytes and publishes progress. Otherwise it counts toward a 4,194,304-byte cap and throws
     * once the running total goes past it.
     */
    void copy(InputStream input, OutputStream output, boolean report) throws IOException {
      byte[] buffer = new byte[65_536];
      long received = 0;
      for (int count; (count = input.read(buffer)) != -1; ) {
        check();
        output.write(buffer, 0, count);
        if (report) {
          bytes += count;
          // Publish current count
          publish(false);
        } else {
          received += count;
          if (received > 4_194_304) throw new IOException("Response too large");
        }
      }
      // A final forced event makes sure listeners see the last count, even when the throttle
      // dropped it.
      if (report) publish(true);
    }
  }
}
