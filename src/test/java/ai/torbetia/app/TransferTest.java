/*
 * Runs the TorbetiaTransfer plug-in end to end against a local HTTPS server, covering a download,
 * an upload, a cancelled transfer and invalid requests. The server answers a POST with an 11-byte
 * JSON body and status 201, and records the uploaded text. It answers any other method with
 * 200,000 zero bytes and status 200. A start call only queues the service, so each test builds and
 * runs that service by hand before the promise can settle. Progress events and the status method
 * are checked alongside the final result.
 */
package ai.torbetia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CompletableFuture;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends Harness {
  private static final String TRANSFER = "TorbetiaTransfer";
  private HttpsServer server;
  /**
   * Written on the server's handler thread and read by the test after the upload's promise has
   * settled.
   */
  private String uploaded;

  @Before
  public void serve() throws Exception {
    server = https(exchange -> {
      byte[] body = "POST".equals(exchange.getRequestMethod()) ? "{\"ok\":true}".getBytes() : new byte[200_000];
      // The length tells the two bodies apart: only the POST reply is under 100 bytes, so only a
      // POST has its request body read and gets status 201.
      if (body.length < 100) uploaded = new String(exchange.getRequestBody().readAllBytes());
      exchange.sendResponseHeaders(body.length < 100 ? 201 : 200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private String staged(String root, String name) {
    // A random directory under the root keeps two files with the same name apart. Only the parent
    // directories are made, so a download target does not exist until the transfer writes it.
    File file = new File(activity.getCacheDir(), root + "/" + UUID.randomUUID() + "/" + name);
    file.getParentFile().mkdirs();
    return Uri.fromFile(file).toString();
  }

  /** Starts the transfer, lets the service run it as the system would, and returns its result. */
  private JSObject run(JSObject request) throws Exception {
    CompletableFuture<JSObject> result = send(TRANSFER, "start", request);
    // Robolectric does not run started services, so the intent that start queued is taken here,
    // and onStartCommand is driven with flags 0 and start id 1.
    Robolectric.buildService(TorbetiaTransferService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    await(result::isDone);
    return result.get();
  }

  @Test
  public void downloadAndUploadRunInTheService() throws Exception {
    List<JSObject> progress = listen(TRANSFER, "progress");
    String id = UUID.randomUUID().toString();
    String target = staged("torbetia-files", "download.bin");
    // A download reports the server's 200 status, and the file it leaves holds all 200,000 bytes.
    assertEquals(200, run(new JSObject().put("id", id).put("url", "https://updates.example/file").put("downloadPath", target)).getInt("status"));
    assertEquals(200_000, new File(Uri.parse(target).getPath()).length());
    // The last progress event shows bytes equal to total once the download has finished.
    assertEquals("{\"id\":\"" + id + "\",\"bytes\":200000,\"total\":200000}", progress.get(progress.size() - 1).toString());
    // After the transfer has completed, status for its id gives an empty object.
    assertEquals("{}", call(TRANSFER, "status", new JSObject().put("id", id)).toString());

    String source = staged("torbetia-transfers", "note.txt");
    Files.writeString(new File(Uri.parse(source).getPath()).toPath(), "payload");
    JSObject upload = run(new JSObject().put("id", UUID.randomUUID().toString()).put("url", "https://api.filehub.example/upload").put("uploadPath", source));
    assertEquals(201, upload.getInt("status"));
    assertEquals("{\"ok\":true}", upload.getString("data"));
    // The server received the staged file's contents unchanged as the request body.
    assertEquals("payload", uploaded);
  }

  @Test
  public void cancelledAndInvalidTransfers() throws Exception {
    String id = UUID.randomUUID().toString();
    CompletableFuture<JSObject> result = send(TRANSFER, "start", new JSObject().put("id", id).put("url", "https://updates.example/file").put("downloadPath", staged("torbetia-files", "a.bin")));
    // Before the service runs, the queued transfer already reports zero bytes of zero.
    assertEquals("{\"id\":\"" + id + "\",\"bytes\":0,\"total\":0}", call(TRANSFER, "status", new JSObject().put("id", id)).toString());
    // Cancelling before the service starts means the service finds the transfer cancelled, and the
    // promise is rejected with the cancellation text and the CANCELLED code.
    call(TRANSFER, "cancel", new JSObject().put("id", id));
    Robolectric.buildService(TorbetiaTransferService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    assertEquals("Transfer cancelled./CANCELLED", reject(result));

    String upload = staged("torbetia-transfers", "b.txt");
    new File(Uri.parse(upload).getPath()).createNewFile();
    String download = staged("torbetia-files", "c.bin");
    // The rows are an id that is not a UUID, a plain http URL, both paths at once, neither path,
    // and an upload to the host the download test used. Each row must be refused.
    String[][] invalid = { // id, url, upload, download
      { "not-a-uuid", "https://updates.example/f", null, download },
      { id, "http://updates.example/f", null, download },
      { id, "https://api.filehub.example/f", upload, download },
      { id, "https://api.filehub.example/f", null, null },
      { id, "https://updates.example/f", upload, null },
    };
    for (String[] each : invalid) {
      // A null column leaves its key out, because JSONObject.put with a null value removes the key
      // rather than storing it.
      JSObject request = new JSObject().put("id", each[0]).put("url", each[1]).put("uploadPath", each[2]).put("downloadPath", each[3]);
      assertEquals("Could not start file transfer.", reject(TRANSFER, "start", request));
    }
  }
}
