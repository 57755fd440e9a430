// The start: plays the Dart side, calling each line of the -Dcalls file on `fenvolix/vpn`.
package com.fenvolix.app

import android.app.Activity
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTrafficStats::class])
class DartSide {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
        // One service instance for the whole run; every intent the app starts later is fed to it.
        val service = Robolectric.buildService(FenvoLixService::class.java).create()
        val looper = shadowOf(Looper.getMainLooper())
        // Subscribes before any call, so every state change is printed.
        messenger.streamHandlers.getValue("fenvolix/vpn_state")
            .onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = println("state: $event")
            })
        looper.idle()
        var started = 0
        // Each line is a method name, optionally followed by a space and a JSON object of
        // arguments; blank lines and lines starting with # are skipped.
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            val method = line.substringBefore(" ")
            // A bare method name gets "{}" as its arguments.
            val json = JSONObject(line.substringAfter(" ", "{}"))
            // JSON arrays become Lists, so {"apps":["a.app"]} reaches the handler as the key apps
            // mapped to a List.
            val args = json.keys().asSequence().associateWith { key ->
                json.get(key).let { v -> if (v is JSONArray) List(v.length()) { v.get(it) } else v }
            }
            var reply: String? = null
            messenger.methodHandlers.getValue("fenvolix/vpn")
                .onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                    override fun success(result: Any?) { reply = "$result" }
                    override fun notImplemented() { reply = "not implemented" }
                })
            // There is no timeout: a method that never answers keeps this loop running.
            while (reply == null) {
                // A user approves the consent screen; installedApps answers from a worker.
                shadowOf(activity).nextStartedActivityForResult?.let {
                    shadowOf(activity).receiveResult(it.intent, Activity.RESULT_OK, null)
                }
                looper.idle()
                // The sleep gives a worker thread time to post its reply instead of spinning.
                if (reply == null) Thread.sleep(10)
            }
            println("$method -> $reply")
            ShadowTrafficStats.rx += reply!!.length // the device counts the calls as traffic
            ShadowTrafficStats.tx += line.length
            val app = shadowOf(RuntimeEnvironment.getApplication())
            // Drains every service start the call queued; startIds keep counting across the whole
            // run.
            generateSequence { app.nextStartedService }.forEach {
                service.withIntent(it).startCommand(0, ++started)
            }
            looper.idle()
        }
    }
}
