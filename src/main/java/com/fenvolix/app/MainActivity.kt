/*
 * Serves as the Android side of the Dart `fenvolix/vpn` method channel, answering each call by
 * name: VPN consent, launcher app list, notification permission, traffic and daily usage from
 * UsageMeter, device details, the excluded-apps preference, and starting or stopping
 * FenvoLixService. VPN consent takes two steps: "prepare" parks its Dart result in pendingPrepare,
 * and onActivityResult answers it once the system consent screen closes. A second channel,
 * `fenvolix/vpn_state`, forwards VpnStateBus state maps to Dart while a Dart listener is
 * subscribed.
 */
package com.fenvolix.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Binds the Dart `fenvolix/vpn` method channel to [FenvoLixService]. */
class MainActivity : FlutterActivity() {

    /**
     * Dart result of a "prepare" call that is waiting on the consent screen; at most one is held,
     * and it is answered and cleared in onActivityResult.
     */
    private var pendingPrepare: MethodChannel.Result? = null
    /**
     * Request code that lets onActivityResult tell the consent screen's result apart from other
     * activity results.
     */
    private val vpnRequest = 7301

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        MethodChannel(messenger, "fenvolix/vpn").setMethodCallHandler { call, result ->
            when (call.method) {
                "prepare" -> {
                    // Returns null when the app already holds VPN consent; otherwise it returns
                    // the intent for the system consent screen.
                    val intent: Intent? = VpnService.prepare(this)
                    if (intent == null) {
                        result.success(true)
                    } else {
                        // A prepare call that is still waiting is answered false before it is
                        // replaced, so the earlier Dart caller still gets a reply.
                        pendingPrepare?.success(false)
                        pendingPrepare = result
                        @Suppress("DEPRECATION")
                        startActivityForResult(intent, vpnRequest)
                    }
                }
                "state" -> {
                    // Current state snapshot from the bus.
                    result.success(VpnStateBus.state)
                }
                "installedApps" -> {
                    // Off the main thread; the package query can be slow.
                    Thread {
                        val pm = packageManager
                        val intent = Intent(Intent.ACTION_MAIN)
                            .addCategory(Intent.CATEGORY_LAUNCHER)
                        // Apps with several launcher activities appear once, the app itself is
                        // left out, and the list is sorted by label without regard to case, so
                        // "alpha" comes before "Zeta".
                        val apps = pm.queryIntentActivities(intent, 0)
                            // the resolved android.content.pm.ApplicationInfo
                            .map { it.activityInfo.applicationInfo }
                            .distinctBy { it.packageName }
                            .filter { it.packageName != packageName }
                            .map {
                                mapOf(
                                    "package" to it.packageName,
                                    "name" to pm.getApplicationLabel(it).toString(),
                                )
                            }
                            .sortedBy { (it["name"] as String).lowercase() }
                        // The reply is posted back to the main thread, because Flutter channel
                        // replies must be sent from the platform thread.
                        runOnUiThread { result.success(apps) }
                    }.start()
                }
                "askNotifications" -> {
                    // Android 13+ runtime prompt.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                        // The user's answer is not awaited: the call replies true whether or not
                        // permission is granted.
                        requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7302)
                    }
                    result.success(true)
                }
                "traffic" -> result.success(UsageMeter.snapshot())
                "usageDays" -> {
                    result.success(UsageMeter.lastDays(this))
                }
                "openVpnSettings" -> {
                    try {
                        // When no activity handles the VPN settings action, startActivity throws,
                        // and the call replies false.
                        startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
                        result.success(true)
                    } catch (_: Exception) {
                        result.success(false)
                    }
                }
                "deviceInfo" -> {
                    // ANDROID_ID can be null, and it is then sent as an empty string.
                    val id = Settings.Secure.getString(
                        contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                    // For example, "samsung" and "SM-G991B" give "Samsung SM-G991B", while
                    // "Google" and "Google" give just "Google", because distinct removes the
                    // repeated word.
                    result.success(mapOf(
                        "androidId" to id,
                        // Capitalized manufacturer plus model, at most 40 chars
                        "name" to listOf(
                            Build.MANUFACTURER.replaceFirstChar { it.uppercase() },
                            Build.MODEL,
                        ).distinct().joinToString(" ").take(40),
                        "manufacturer" to Build.MANUFACTURER,
                        "model" to Build.MODEL,
                        "sdk" to Build.VERSION.SDK_INT,
                        "emulator" to DeviceSignals.isEmulator(),
                        "rooted" to DeviceSignals.isRooted(),
                        "installer" to DeviceSignals.installer(this),
                    ))
                }
                "getExcludedApps" -> {
                    val prefs = getSharedPreferences("fenvolix_native", MODE_PRIVATE)
                    // An unset key gives an empty list.
                    result.success(prefs.getStringSet("excluded_apps",
                        emptySet())?.toList() ?: emptyList<String>())
                }
                "setExcludedApps" -> {
                    // A missing "apps" argument stores an empty set, which clears every exclusion;
                    // repeated package names collapse into one.
                    val apps = call.argument<List<String>>("apps") ?: emptyList()
                    getSharedPreferences("fenvolix_native", MODE_PRIVATE)
                        .edit()
                        .putStringSet("excluded_apps", apps.toSet())
                        .apply()
                    result.success(true)
                }
                "start" -> {
                    // Each missing argument becomes an empty string and is passed to the service
                    // unchanged; replying true means only that the start was requested.
                    val cfg = call.argument<String>("config") ?: ""
                    val name = call.argument<String>("label") ?: ""
                    val cc = call.argument<String>("country") ?: ""
                    val route = call.argument<String>("route") ?: ""
                    val addr = call.argument<String>("address") ?: ""
                    FenvoLixService.start(this, cfg, name, cc, route, addr)
                    result.success(true)
                }
                "stop" -> {
                    FenvoLixService.stop(this)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        // Streams VpnStateBus state updates to Dart.
        val eventChannel = EventChannel(messenger, "fenvolix/vpn_state")
        eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            // The lambda is kept so that onCancel removes the exact instance that was registered,
            // since VpnStateBus matches listeners by reference.
            private var listener: ((Map<String, Any>) -> Unit)? = null
            override fun onListen(args: Any?, events: EventChannel.EventSink) {
                listener = { state -> events.success(state) }
                // VpnStateBus replays the current state on registration, so Dart gets a snapshot
                // at once and does not wait for the next change.
                VpnStateBus.listen(listener!!)
            }
            override fun onCancel(args: Any?) {
                listener?.let { VpnStateBus.unlisten(it) }
                listener = null
            }
        })
    }

    @Deprecated("Activity result API is not used by the Flutter embedding here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the consent request is handled here; RESULT_OK means the user granted consent, and
        // cancelling answers false.
        if (requestCode == vpnRequest) {
            pendingPrepare?.success(resultCode == RESULT_OK)
            pendingPrepare = null
        }
    }
}
