/*
 * Gives the web layer start, status and cancel for native file transfers. start validates the
 * request by building a Transfer, registers it in TorbetiaTransferService.tasks under its id, and
 * starts the foreground service that runs it. The PluginCall stays open until the Transfer
 * resolves or rejects it, and progress reaches listeners as "progress" events.
 */
package ai.torbetia.app;

import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TorbetiaTransfer")
public class TorbetiaTransferPlugin extends Plugin {
  @PluginMethod
  public void start(PluginCall call) {
    try {
      TorbetiaTransferService.Transfer task = new TorbetiaTransferService.Transfer(getContext(), call, value -> notifyListeners("progress", value));
      // An id that is already registered is refused. Registration comes before the service start
      // because onStartCommand looks the task up by id.
      if (TorbetiaTransferService.tasks.putIfAbsent(task.id, task) != null) throw new IllegalArgumentException("Duplicate transfer");
      try {
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), TorbetiaTransferService.class).putExtra("id", task.id));
      } catch (Exception error) {
        // Undoes the registration so the failed id can be reused and no entry is left that would
        // keep the service alive.
        TorbetiaTransferService.tasks.remove(task.id);
        throw error;
      }
    } catch (Exception error) {
      call.reject("Could not start file transfer.", error);
    }
  }

  @PluginMethod
  public void status(PluginCall call) {
    TorbetiaTransferService.Transfer task = TorbetiaTransferService.tasks.get(call.getString("id", ""));
    // Finished tasks are removed from the map, so an unknown or completed id resolves with an
    // empty object.
    call.resolve(task == null ? new JSObject() : task.progress());
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    TorbetiaTransferService.Transfer task = TorbetiaTransferService.tasks.get(call.getString("id", ""));
    if (task != null) task.cancel();
    call.resolve();
  }
}
