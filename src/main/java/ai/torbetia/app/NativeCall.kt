/*
 * Builds a call record from a JSON payload, reading top-level keys first and falling back to a
 * nested "call" object. The init checks throw IllegalArgumentException on bad ids, credentials,
 * direction or expiry. Mutable fields track phase, mute and audio, and snapshot writes them back
 * out as JSON.
 */
package ai.torbetia.app

import java.util.UUID

import org.json.JSONObject

class NativeCall(payload: JSONObject, val direction: String) {
  val id: String = payload.optString("callId", payload.optJSONObject("call")?.optString("id").orEmpty())
  val ringId: String = payload.optString("ringId", id.takeLast(36))
  var credential: String = payload.optString("callCredential")
  val callerName: String = payload.optString("callerName", payload.optJSONObject("call")?.optString("created_by_display_name") ?: "Torbetia").take(100)
  val isVideo: Boolean = payload.optBoolean("isVideo", payload.optJSONObject("call")?.optBoolean("is_video") ?: false)
  /**
   * With no explicit expiry, an incoming call gets 25 seconds from now and an outgoing call gets
   * 60 seconds.
   */
  var expiresAt: Long = payload.optLong("expiresAt", System.currentTimeMillis() + if (direction == "incoming") 25_000L else 60_000L)
  var phase: String = if (direction == "incoming") "ringing" else "outgoing"
  var muted = false
  var audioActive = false
  var server: JSONObject = payload
  var lastContact = System.currentTimeMillis()

  init {
    require(id.length == 36 || Regex("""public-meeting-[A-Za-z0-9_-]+-[A-Fa-f0-9-]{36}""").matches(id))
    // Comparing the round-tripped UUID text rejects non-canonical forms that fromString would
    // still parse.
    require(UUID.fromString(id.takeLast(36)).toString().equals(id.takeLast(36), true))
    require(UUID.fromString(ringId).toString().equals(ringId, true))
    require(credential.isNotBlank() && credential.length < 4096)
    require(direction == "incoming" || direction == "outgoing")
    require(expiresAt > System.currentTimeMillis())
  }

  /**
   * The output includes the credential and the whole server payload.
   */
  fun snapshot(): JSONObject = JSONObject()
    .put("callId", id)
    .put("ringId", ringId)
    .put("callCredential", credential)
    .put("callerName", callerName)
    .put("isVideo", isVideo)
    .put("direction", direction)
    .put("phase", phase)
    .put("muted", muted)
    .put("audioActive", audioActive)
    .put("server", server)
}
