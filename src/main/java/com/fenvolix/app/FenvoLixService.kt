/*
 * Runs the VPN from start and stop intents: onStartCommand sends the stop action to disconnect and
 * any other intent to connect. connect builds the interface from the intent's extras and the saved
 * excluded apps, then hands its fd to TunnelCore and starts UsageMeter. Progress goes out through
 * VpnStateBus as connecting, connected, error or disconnected. The open descriptor in tun is the
 * only state, and close tears down tunnel, descriptor and meter in that order. The companion
 * builds the intents that callers send.
 */
package com.fenvolix.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.net.InetAddress
import tunnel.TunnelCore

/** The VPN service: builds the TUN interface for a start request and runs [TunnelCore] on it. */
class FenvoLixService : VpnService() {
    private var tun: ParcelFileDescriptor? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) disconnect() else if (intent != null) connect(intent)
        // Not sticky, so the system does not recreate the service with a null intent after killing
        // it; a null intent would simply do nothing here.
        return START_NOT_STICKY
    }

    override fun onRevoke() = disconnect()

    private fun connect(intent: Intent) {
        close() // a start while connected replaces the running tunnel
        val label = intent.getStringExtra("label") ?: ""
        val where = mapOf("label" to label, "country" to (intent.getStringExtra("country") ?: ""))
        VpnStateBus.publish("connecting", where)
        val fd = try {
            val builder = Builder().setSession(label)
            // address and route must be ip/prefix text; a missing or malformed value throws into
            // the catch below, which publishes error and stops the service.
            cidr(intent.getStringExtra("address")).let { (ip, prefix) -> builder.addAddress(ip, prefix) }
            cidr(intent.getStringExtra("route")).let { (ip, prefix) -> builder.addRoute(ip, prefix) }
            getSharedPreferences("fenvolix_native", MODE_PRIVATE)
                .getStringSet("excluded_apps", emptySet())?.forEach {
                    try {
                        builder.addDisallowedApplication(it)
                    } catch (_: PackageManager.NameNotFoundException) {} // not installed
                }
            // null when the user has not given, or has revoked, VPN consent
            builder.establish() ?: throw IllegalStateException("VPN consent missing")
        } catch (e: Exception) {
            VpnStateBus.publish("error", mapOf("message" to (e.message ?: e.toString())))
            stopSelf()
            return
        }
        tun = fd
        TunnelCore.start(fd.fd, intent.getStringExtra("config") ?: "")
        UsageMeter.start(this)
        VpnStateBus.publish("connected", where)
    }

    /** "10.7.0.2/32" as address and prefix length; throws when it does not parse. */
    private fun cidr(text: String?): Pair<InetAddress, Int> {
        val (ip, prefix) = text!!.split("/").also { require(it.size == 2) { "not ip/prefix: $text" } }
        return InetAddress.getByName(ip) to prefix.toInt()
    }

    private fun close() {
        // Returns early when no tunnel runs, so UsageMeter.stop is called only after a start
        // succeeded.
        val running = tun ?: return
        TunnelCore.stop()
        running.close()
        tun = null
        UsageMeter.stop()
    }

    private fun disconnect() {
        close()
        VpnStateBus.publish("disconnected")
        stopSelf()
    }

    companion object {
        private const val ACTION_STOP = "com.fenvolix.app.STOP"

        fun start(context: Context, config: String, label: String, country: String,
                  route: String, address: String) {
            context.startService(Intent(context, FenvoLixService::class.java)
                .putExtra("config", config).putExtra("label", label)
                .putExtra("country", country).putExtra("route", route)
                .putExtra("address", address))
        }

        fun stop(context: Context) {
            context.startService(Intent(context, FenvoLixService::class.java).setAction(ACTION_STOP))
        }
    }
}
