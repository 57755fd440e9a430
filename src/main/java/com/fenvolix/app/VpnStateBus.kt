package com.fenvolix.app

import android.os.Handler
import android.os.Looper

/**
 * Broadcasts the connection state to listeners on the main thread.
 * The latest state is kept so a new listener receives it right away.
 */
object VpnStateBus {
    @Volatile
    var state: Map<String, Any> = mapOf("state" to "disconnected")
        private set

    private val listeners = mutableSetOf<(Map<String, Any>) -> Unit>()
    private val main = Handler(Looper.getMainLooper())

    fun publish(state: String, extra: Map<String, Any> = emptyMap()) {
        // The copy is made first so "state" overrides any same-named key in extra.
        val payload = HashMap<String, Any>(extra)
        payload["state"] = state
        this.state = payload
        // Iterates a copy so a listener can change the set during dispatch.
        main.post { listeners.toList().forEach { it(payload) } }
    }

    fun listen(listener: (Map<String, Any>) -> Unit) {
        // Registers on the main thread, then replays the current state
        // to the new listener.
        main.post {
            listeners.add(listener)
            // Runs later on the main thread, so it receives whichever state is current then.
            listener(state)
        }
    }

    fun unlisten(listener: (Map<String, Any>) -> Unit) {
        main.post { listeners.remove(listener) }
    }
}
