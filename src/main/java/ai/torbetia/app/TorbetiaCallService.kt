package ai.torbetia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.telecom.DisconnectCause
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlin.coroutines.cancellation.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private suspend fun TorbetiaCallService.addToTelecom(call: NativeCall, manager: CallsManager) {
    try {
        // The call id becomes the address part of a "torbetia" URI.
        val attributes = CallAttributesCompat(
            call.callerName,
            Uri.fromParts("torbetia", call.id, null),
            if (call.direction == "incoming") CallAttributesCompat.DIRECTION_INCOMING else CallAttributesCompat.DIRECTION_OUTGOING,
            if (call.isVideo) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL,
            0
        )
        manager.addCall(
            attributes,
            onAnswer = { answer(true) },
            onDisconnect = { terminate(if (call.phase == "ringing") "decline" else "end") },
            onSetActive = {
                call.audioActive = true
                publish()
            },
            onSetInactive = {
                call.audioActive = false
                publish()
            }
        ) {
            telecom = this
            launch { availableEndpoints.collect { endpoints = it } }
            launch {
                isMuted.collect {
                    call.muted = it
                    publish()
                }
            }
            publish()
            poll(call)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation still propagates instead of being
        // reported as a presentation failure.
        throw e
    } catch (_: Exception) {
        presentationFailed(call)
    }
}

// Any failure of the endpoint switch is swallowed.
private suspend fun changeEndpoint(owner: TorbetiaCallService, target: CallEndpointCompat) {
    // Does nothing while no telecom scope is set.
    runCatching { owner.telecom?.requestEndpointChange(target) }
}

/**
 * Runs one native call at a time as a phone-call foreground service. start builds the NativeCall,
 * parks it under its id and starts the service, which presents it to telecom through core-telecom's
 * CallsManager and shows its own notification: an incoming one with Answer and Decline while it
 * rings, an ongoing one once answered. Every change goes to the web layer through publish.
 */
class TorbetiaCallService : Service() {
    var telecom: CallControlScope? = null
    var endpoints: List<CallEndpointCompat> = emptyList()
    private var call: NativeCall? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onDestroy() {
        if (running === this) running = null
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra("callId")
        when (intent?.action) {
            ACTION_ANSWER -> if (id == call?.id) answer(false)
            ACTION_DECLINE -> if (id == call?.id) terminate("decline")
            // One call at a time: a call that arrives while another is on is dropped.
            else -> waiting.remove(id)?.let { if (call == null) present(it) }
        }
        if (call == null) stopSelf()
        return START_NOT_STICKY
    }

    private fun present(next: NativeCall) {
        call = next
        publish()
        scope.launch {
            val manager = CallsManager(this@TorbetiaCallService)
            // A failed registration makes addCall fail, which ends the call as failed.
            runCatching { manager.registerAppWithTelecom(CallsManager.CAPABILITY_BASELINE) }
            addToTelecom(next, manager)
        }
    }

    /**
     * fromTelecom is true when telecom itself answered; otherwise telecom is told to answer.
     */
    fun answer(fromTelecom: Boolean) {
        val current = call?.takeIf { it.phase == "ringing" } ?: return
        current.phase = "active"
        val control = telecom
        if (!fromTelecom && control != null) {
            scope.launch {
                runCatching {
                    control.answer(if (current.isVideo) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL)
                }
            }
        }
        publish()
    }

    /**
     * Ends the current call for reason ("decline", "end", "missed" or "failed"), tells the web layer
     * and telecom, and stops the service.
     */
    fun terminate(reason: String) {
        val ended = call ?: return
        call = null
        ended.phase = "ended"
        TorbetiaCallsPlugin.publish(ended.snapshot().put("reason", reason))
        val control = telecom
        telecom = null
        endpoints = emptyList()
        scope.launch {
            val cause = when (reason) {
                "decline" -> DisconnectCause.REJECTED
                "missed" -> DisconnectCause.MISSED
                "failed" -> DisconnectCause.ERROR
                else -> DisconnectCause.LOCAL
            }
            runCatching { control?.disconnect(DisconnectCause(cause)) }
            ServiceCompat.stopForeground(this@TorbetiaCallService, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * Hands the call's state, with the names of the available audio endpoints, to the web layer and
     * shows the notification for its phase.
     */
    fun publish() {
        val current = call ?: return
        TorbetiaCallsPlugin.publish(current.snapshot().put("endpoints", JSONArray(endpoints.map { it.name.toString() })))
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL else 0
        ServiceCompat.startForeground(this, NOTIFICATION, notification(current), type)
    }

    /**
     * Checks a ringing call every second and ends it as missed once expiresAt has passed.
     */
    fun poll(call: NativeCall) {
        scope.launch {
            while (this@TorbetiaCallService.call === call && call.phase == "ringing") {
                if (System.currentTimeMillis() >= call.expiresAt) {
                    terminate("missed")
                    break
                }
                delay(1_000)
            }
        }
    }

    fun presentationFailed(call: NativeCall) {
        if (this.call === call) terminate("failed")
    }

    /**
     * Routes audio to the speaker, or away from it; false when no such endpoint is available.
     */
    fun speaker(on: Boolean): Boolean {
        val target = endpoints.firstOrNull { (it.type == CallEndpointCompat.TYPE_SPEAKER) == on } ?: return false
        scope.launch { changeEndpoint(this@TorbetiaCallService, target) }
        return true
    }

    private fun notification(call: NativeCall): Notification {
        val ringing = call.phase == "ringing"
        val channel = if (ringing) "torbetia_incoming_calls" else "torbetia_active_calls"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(
                    channel,
                    getString(if (ringing) R.string.incoming_calls else R.string.active_calls),
                    if (ringing) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW,
                ),
            )
        }
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // The platform builder: androidx's CallStyle needs androidx.core's own resources.
        val builder = Notification.Builder(this, channel)
            .setSmallIcon(R.drawable.ic_stat_torbetia)
            .setContentTitle(getString(if (ringing) R.string.incoming_call else R.string.call_in_progress))
            .setContentText(call.callerName)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java), flags))
        if (ringing) {
            val answer = Intent(this, MainActivity::class.java).setAction(ACTION_ANSWER).putExtra("callId", call.id)
            val decline = Intent(this, TorbetiaCallService::class.java).setAction(ACTION_DECLINE).putExtra("callId", call.id)
            val answerIntent = PendingIntent.getActivity(this, 1, answer, flags)
            val declineIntent = PendingIntent.getService(this, 2, decline, flags)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val caller = android.app.Person.Builder().setName(call.callerName).build()
                builder.setStyle(Notification.CallStyle.forIncomingCall(caller, declineIntent, answerIntent))
            } else {
                builder.addAction(Notification.Action.Builder(null, "Decline", declineIntent).build())
                builder.addAction(Notification.Action.Builder(null, "Answer", answerIntent).build())
            }
        }
        return builder.build()
    }

    companion object {
        const val NOTIFICATION = 7201
        private const val ACTION_ANSWER = "ai.torbetia.app.ANSWER"
        private const val ACTION_DECLINE = "ai.torbetia.app.DECLINE"
        private const val PREFERENCES = "torbetia-calls"

        /** Calls built by start and not yet taken up by the service, by call id. */
        private val waiting = ConcurrentHashMap<String, NativeCall>()

        /** The service while it is created. */
        @JvmStatic
        var running: TorbetiaCallService? = null
            private set

        @JvmStatic
        fun enabled(context: Context): Boolean =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("enabled", false)

        /** Disabling also ends the current call. */
        @JvmStatic
        fun setEnabled(context: Context, enabled: Boolean) {
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply()
            if (!enabled) running?.terminate("end")
        }

        /** Throws IllegalArgumentException for a payload that NativeCall rejects. */
        @JvmStatic
        fun start(context: Context, payload: JSONObject, direction: String) {
            val call = NativeCall(payload, direction)
            waiting[call.id] = call
            ContextCompat.startForegroundService(context, Intent(context, TorbetiaCallService::class.java).putExtra("callId", call.id))
        }

        @JvmStatic
        fun answerFromActivity(context: Context, callId: String?) {
            context.startService(Intent(context, TorbetiaCallService::class.java).setAction(ACTION_ANSWER).putExtra("callId", callId))
        }
    }
}
