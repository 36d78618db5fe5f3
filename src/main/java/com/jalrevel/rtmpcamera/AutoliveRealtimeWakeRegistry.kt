/*
 * Lets code without a client reference forward descriptor JSON or a credential clear to the
 * attached client; the weak reference means calls do nothing once it is collected.
 */
package com.jalrevel.rtmpcamera

import java.lang.ref.WeakReference
import org.json.JSONObject

/** Thread-safe holder of the attached wake client, forwarding descriptor and credential changes to it. */
object AutoliveRealtimeWakeRegistry {
  private val lock = Any()
  private var client: WeakReference<AutoliveRealtimeWakeClient?> = WeakReference(null)

  fun attach(value: AutoliveRealtimeWakeClient) {
    synchronized(lock) { client = WeakReference(value) }
  }

  fun detach(value: AutoliveRealtimeWakeClient) {
    synchronized(lock) {
      // Only the attached client can clear itself, so a late detach cannot remove a newer one.
      if (client.get() === value) client.clear()
    }
  }

  fun descriptorChanged(serialized: String?) {
    val descriptor =
      serialized?.let { value -> runCatching { AutoliveRealtimeDescriptor.parse(JSONObject(value)) }.getOrNull() }
    val current = synchronized(lock) { client.get() }
    current?.updateDescriptor(descriptor)
  }

  fun credentialCleared() {
    val current = synchronized(lock) { client.get() }
    current?.closeCredential()
  }
}
