package ai.torbetia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;

import ai.torbetia.host.AndroidKeyStoreProvider;

import com.getcapacitor.*;

import com.sun.net.httpserver.*;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

import javax.net.ssl.*;

import org.junit.*;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;

/** Opens MainActivity as the launcher does and talks to its bridge as the web layer does. */
abstract class Harness {
  static final JSObject NONE = new JSObject();
  ActivityController<MainActivity> controller;
  MainActivity activity;

  @Before
  public void open() {
    AndroidKeyStoreProvider.install();
    // FileProvider keeps its roots statically, and each test has a new cache folder.
    ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
  }

  /** Runs the main looper until done holds, for at most ten seconds. */
  static void await(BooleanSupplier done) throws InterruptedException {
    for (int round = 0; !done.getAsBoolean(); round++, Thread.sleep(5)) {
      if (round > 2000) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  CompletableFuture<JSObject> send(String plugin, String method, JSObject data) {
    return activity.getBridge().call(plugin, method, data);
  }

  JSObject call(String plugin, String method, JSObject data) throws Exception {
    CompletableFuture<JSObject> result = send(plugin, method, data);
    await(result::isDone);
    try {
      return result.get();
    } catch (ExecutionException e) {
      throw new AssertionError("rejected: " + e.getCause().getMessage(), e.getCause());
    }
  }

  /** The rejection of a call that must fail, as "message" or "message/CODE". */
  String reject(String plugin, String method, JSObject data) throws Exception {
    return reject(send(plugin, method, data));
  }

  static String reject(CompletableFuture<JSObject> result) throws Exception {
    await(result::isDone);
    try {
      throw new AssertionError("resolved: " + result.get());
    } catch (ExecutionException e) {
      PluginCall.Rejection rejection = (PluginCall.Rejection) e.getCause();
      return rejection.getMessage() + (rejection.code == null ? "" : "/" + rejection.code);
    }
  }

  List<JSObject> listen(String plugin, String event) {
    List<JSObject> events = new ArrayList<>();
    activity.getBridge().addListener(plugin, event, value -> { synchronized (events) { events.add(value); } });
    return events;
  }

  /** The key the build made for the hosts the code names and for signing build 28. */
  static KeyStore keys() throws Exception {
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream input = new FileInputStream("target/test-key.p12")) { keys.load(input, "torbetia".toCharArray()); }
    return keys;
  }

  /** A local HTTPS server on port 443. */
  static HttpsServer https(HttpHandler handler) throws Exception {
    KeyStore keys = keys();
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "torbetia".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", handler);
    server.start();
    return server;
  }
}
