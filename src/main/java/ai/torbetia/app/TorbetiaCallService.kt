package ai.torbetia.app

import android.net.Uri
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch

private suspend fun TorbetiaCallService.addToTelecomBody(call: NativeCall, manager: CallsManager) {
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
private suspend fun speakerBody(owner: TorbetiaCallService, target: CallEndpointCompat) {
    // Does nothing while no telecom scope is set.
    runCatching { owner.telecom?.requestEndpointChange(target) }
}
