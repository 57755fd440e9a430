/*
 * Drives the app's fenvolix/vpn method channel and fenvolix/vpn_state event channel under
 * Robolectric with the builder and traffic shadows. call runs a handler and idles the main looper,
 * so posted replies land in the returned list. callService also feeds the service intents that
 * call started into one lazily built FenvoLixService, the way Android delivers them. listen
 * collects stream events in events, while preferences, traffic counters and Build fields are set
 * directly to stage each case.
 */
package com.fenvolix.app

import android.Manifest
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers.getField
import tunnel.TunnelCore

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class, ShadowTrafficStats::class])
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so tests that never start the service do not create it.
     */
    private val service by lazy { Robolectric.buildService(FenvoLixService::class.java).create() }
    private val events = mutableListOf<Any?>()
    private val frankfurt = mapOf("config" to "{}", "label" to "Frankfurt", "country" to "DE",
        "route" to "0.0.0.0/0", "address" to "10.7.0.2/32")

    /** Calls [method] as the Dart side does; the list gets its reply. */
    private fun call(method: String, args: Map<String, Any>? = null): List<Any?> {
        val replies = mutableListOf<Any?>()
        messenger.methodHandlers.getValue("fenvolix/vpn")
            .onMethodCall(MethodCall(method, args), object : MethodChannel.Result {
                override fun success(result: Any?) { replies += result }
                override fun notImplemented() { replies += "not implemented" }
            })
        idle()
        return replies
    }

    /** Calls [method], then hands the intents the app started to its service, as Android does. */
    private fun callService(method: String, args: Map<String, Any>? = null) {
        call(method, args)
        // nextStartedService gives null once the queue is empty, which ends the sequence; every
        // delivery uses startId 1.
        generateSequence { shadowOf(app).nextStartedService }.forEach {
            service.withIntent(it).startCommand(0, 1)
        }
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun listen() = messenger.streamHandlers.getValue("fenvolix/vpn_state")
        .onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        }).also { idle() }

    /**
     * Local-date text for [ago] days back, such as day(0) for today, in the form the tests expect
     * as usage keys.
     */
    private fun day(ago: Int) = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Date(System.currentTimeMillis() - ago * 86_400_000L))

    private fun usage() = app.getSharedPreferences("fenvolix_usage", 0)

    @Test
    fun prepareAnswersEachCallOnce() {
        val first = call("prepare")
        val second = call("prepare")
        // By the time the second call returns, the first has been answered false; only the second
        // waits on the consent screen and gets true on RESULT_OK.
        assertEquals(listOf(false), first)
        val screen = shadowOf(activity)
        screen.receiveResult(screen.nextStartedActivityForResult.intent, RESULT_OK, null)
        assertEquals(listOf(true), second)
        val denied = call("prepare")
        screen.receiveResult(screen.nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        assertEquals(listOf(false), denied)
        ShadowVpnService.setPrepareResult(null) // already approved
        assertEquals(listOf(true), call("prepare"))
    }

    @Test
    fun stateStreamsChangesUntilCancelled() {
        listen()
        // onListen pushes the current state at once, and the state method returns the same value.
        assertEquals(listOf(VpnStateBus.state), events)
        assertEquals(events, call("state"))
        VpnStateBus.publish("connecting", mapOf("state" to "other", "label" to "Oslo"))
        idle()
        // The published state overrides a state key in the details: "other" becomes "connecting".
        assertEquals(mapOf("state" to "connecting", "label" to "Oslo"), events.last())
        messenger.streamHandlers.getValue("fenvolix/vpn_state").onCancel(null)
        VpnStateBus.publish("disconnected")
        idle()
        // After onCancel the disconnected event is not delivered, so only the initial state and
        // connecting were received.
        assertEquals(2, events.size)
    }

    @Test
    fun installedAppsListsLauncherAppsByName() {
        fun entry(pkg: String, label: String) = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            }
        }
        val pm = shadowOf(app.packageManager)
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Duplicates and the app itself are dropped; alpha comes before Beta, so the order is not
        // a case-sensitive comparison of names.
        listOf(entry("b.app", "Beta"), entry("a.app", "alpha"), entry("a.app", "alpha"),
            entry(app.packageName, "Fenvolix")).forEach { pm.addResolveInfoForIntent(launcher, it) }
        // c.app resolves only for ACTION_MAIN without the launcher category, so it must not
        // appear.
        pm.addResolveInfoForIntent(Intent(Intent.ACTION_MAIN), entry("c.app", "Again"))
        val replies = call("installedApps") // answered from a worker thread
        // Polls up to 500 times, about five seconds, idling the looper so the worker's posted
        // reply is delivered.
        repeat(500) { if (replies.isEmpty()) { Thread.sleep(10); idle() } }
        assertEquals(listOf(mapOf("package" to "a.app", "name" to "alpha"),
            mapOf("package" to "b.app", "name" to "Beta")), replies.first())
    }

    @Test
    fun askNotificationsRequestsThePermission() {
        assertEquals(listOf(true), call("askNotifications"))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun trafficCountsFromTheSessionStart() {
        // The values before start are the session baseline; at 1300 and 540 the session figures
        // are 1300-1000=300 and 540-500=40.
        ShadowTrafficStats.rx = 1000
        ShadowTrafficStats.tx = 500
        callService("start", frankfurt)
        ShadowTrafficStats.rx = 1300
        ShadowTrafficStats.tx = 540
        assertEquals(mapOf("rx" to 1300L, "tx" to 540L, "sessionRx" to 300L, "sessionTx" to 40L),
            call("traffic")[0])
        callService("stop")
        // A counter of -1 reads as 0, and once stopped both session figures are 0 while tx still
        // reports 540.
        ShadowTrafficStats.rx = -1 // unsupported
        assertEquals(mapOf("rx" to 0L, "tx" to 540L, "sessionRx" to 0L, "sessionTx" to 0L),
            call("traffic")[0])
    }

    @Test
    fun usageDaysGivesTheLastWeekOldestFirst() {
        usage().edit().putString("days", JSONObject(mapOf(day(7) to 7, day(6) to 6, day(0) to 1))
            .toString()).commit()
        // day(7) lies outside the seven days from 6 down to 0 and is dropped; a day with no entry,
        // such as day(1), gives 0 bytes.
        assertEquals((6 downTo 0).map { mapOf("day" to day(it), "bytes" to (mapOf(6 to 6L, 0 to 1L)[it] ?: 0L)) },
            call("usageDays")[0])
    }

    @Test
    fun openVpnSettingsAnswersWhetherTheScreenStarted() {
        assertEquals(listOf(true), call("openVpnSettings"))
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // method answers false.
        shadowOf(app).checkActivities(true) // now no activity handles it
        assertEquals(listOf(false), call("openVpnSettings"))
    }

    @Test
    fun deviceInfoDescribesTheDevice() {
        fun info() = (call("deviceInfo")[0] as Map<*, *>)
            .let { listOf(it["name"], it["emulator"], it["rooted"], it["installer"]) }
        ShadowBuild.setManufacturer("google")
        ShadowBuild.setModel("Pixel 7 Pro Ultra Max Extreme Edition 5G")
        ShadowBuild.setTags("release-keys")
        // The name is the capitalised manufacturer plus the model, cut to 40 characters; "Google
        // Pixel 7 Pro Ultra Max Extreme Edi" is exactly 40, and the installer is null when no
        // install source is set.
        assertEquals(listOf("Google Pixel 7 Pro Ultra Max Extreme Edi", false, false, null), info())
        ShadowBuild.setManufacturer("pixel")
        ShadowBuild.setModel("Pixel")
        ShadowBuild.setFingerprint("generic/sdk/x86")
        ShadowBuild.setTags("test-keys")
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "browser", "store")
        // Manufacturer "pixel" is not repeated before model "Pixel", since the check ignores case;
        // the generic fingerprint marks an emulator, test-keys mark root, and the installing
        // package, not the initiating one, is reported.
        assertEquals(listOf("Pixel", true, true, "store"), info())
    }

    @Test
    fun excludedAppsAreSavedAndCleared() {
        call("setExcludedApps", mapOf("apps" to listOf("a.app", "b.app", "a.app")))
        // The list is stored as a set, so duplicates collapse and order is not checked.
        assertEquals(setOf("a.app", "b.app"), (call("getExcludedApps")[0] as List<*>).toSet())
        call("setExcludedApps")
        assertEquals(listOf(emptyList<String>()), call("getExcludedApps"))
    }

    @Test
    fun startBuildsTheTunnel() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "b.app" })
        // unknown.app is not installed, so the builder rejects it and only b.app is disallowed.
        call("setExcludedApps", mapOf("apps" to listOf("b.app", "unknown.app")))
        listen()
        callService("start", frankfurt)
        val where = mapOf("label" to "Frankfurt", "country" to "DE")
        // drop(1) skips the state pushed by listen; each later event is the location map plus its
        // state.
        assertEquals(listOf(where + ("state" to "connecting"), where + ("state" to "connected")),
            events.drop(1))
        val built = ShadowVpnBuilder.built!!
        val config = getField<Any>(built, "mConfig")
        assertEquals("Frankfurt", getField(config, "session"))
        assertEquals(listOf("b.app"), getField(config, "disallowedApplications"))
        assertEquals("[10.7.0.2/32]", getField<Any>(built, "mAddresses").toString())
        assertEquals("[0.0.0.0/0 -> 0.0.0.0 mtu 0]", getField<Any>(built, "mRoutes").toString())
        assertEquals("{}", TunnelCore.config)
        // An address without a prefix fails to parse; this start had already closed the running
        // tunnel, so TunnelCore has no config and the last state is error.
        callService("start", frankfurt + ("address" to "10.7.0.2"))
        assertEquals(null, TunnelCore.config)
        assertEquals("error", (events.last() as Map<*, *>)["state"])
    }

    @Test
    fun stopDisconnectsAndKeepsTheSessionsUsage() {
        ShadowTrafficStats.rx = 0
        ShadowTrafficStats.tx = 0
        callService("start", frankfurt)
        listen()
        ShadowTrafficStats.rx = 700
        callService("stop")
        assertEquals(mapOf("state" to "disconnected"), events.last())
        assertEquals(mapOf("day" to day(0), "bytes" to 700L), (call("usageDays")[0] as List<*>).last())
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals(listOf("not implemented"), call("connect"))
    }

    @Test
    fun usageSkipsCounterDropsAndKeepsTwoWeeks() {
        usage().edit().putString("days", JSONObject(mapOf(day(20) to 9, day(13) to 5)).toString())
            .commit()
        ShadowTrafficStats.rx = 1000
        callService("start", frankfurt)
        // A reading below the previous one counts as a reset, so the drop of 900 is not counted,
        // and the later rise from 100 to 150 adds 50.
        ShadowTrafficStats.rx = 100 // the counters were reset
        // Runs ten seconds of posted work, so the meter reads the lowered counter before it rises
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        ShadowTrafficStats.rx = 150
        callService("stop")
        // day(20) is older than two weeks and is pruned, while day(13) is kept.
        assertEquals(JSONObject(mapOf(day(13) to 5, day(0) to 50)).toString(), usage().getString("days", null))
    }
}
