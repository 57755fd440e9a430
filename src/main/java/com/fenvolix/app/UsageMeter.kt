package com.fenvolix.app

import android.content.Context
import android.net.TrafficStats
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Per-app traffic meter based on TrafficStats for our own UID.
 * Daily totals are kept in shared preferences for the last 14 days.
 */
object UsageMeter {
    private const val PREFS = "fenvolix_usage"
    private const val KEY_DAYS = "days"

    // counters at session start; -1 when no session is running
    @Volatile var sessionRx0 = -1L
    @Volatile var sessionTx0 = -1L

    private val uid = android.os.Process.myUid()

    private var appContext: Context? = null
    private val main = Handler(Looper.getMainLooper())

    private var lastTotal = -1L
    private val tick = object : Runnable {
        override fun run() {
            record()
            main.postDelayed(this, 10_000)
        }
    }

    /**
     * A negative counter value, meaning unsupported, is read as 0.
     */
    fun rx(): Long = TrafficStats.getUidRxBytes(uid).let { if (it < 0) 0 else it }
    fun tx(): Long = TrafficStats.getUidTxBytes(uid).let { if (it < 0) 0 else it }

    fun start(context: Context) {
        appContext = context.applicationContext
        sessionRx0 = rx(); sessionTx0 = tx()
        // Baseline, so the first tick counts only traffic after start.
        lastTotal = sessionRx0 + sessionTx0
        // Removing first keeps repeated start calls from scheduling two ticks.
        main.removeCallbacks(tick)
        main.postDelayed(tick, 10_000)
    }

    fun stop() {
        main.removeCallbacks(tick)
        record()                       // flush the tail of the session
        sessionRx0 = -1L; sessionTx0 = -1L
        lastTotal = -1L
    }

    /** Adds the delta since the last tick to today's bucket. */
    @Synchronized
    private fun record() {
        val ctx = appContext ?: return
        // A negative baseline means no session is running, so nothing is recorded.
        if (lastTotal < 0) return
        val total = rx() + tx()
        val delta = total - lastTotal
        lastTotal = total
        // A counter drop gives a negative delta; it is skipped and the baseline moves to the new
        // total.
        if (delta <= 0) return // nothing new to add
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val days = try {
            JSONObject(prefs.getString(KEY_DAYS, "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        val key = day(System.currentTimeMillis())
        days.put(key, days.optLong(key, 0) + delta)
        // keep only the last 14 days so the pref never grows
        val keep = (0 until 14).map { day(System.currentTimeMillis() - it * 86_400_000L) }.toSet()
        // Keys are copied to a list first so removal does not alter the iterator in use.
        days.keys().asSequence().toList().filter { it !in keep }.forEach { days.remove(it) }
        prefs.edit().putString(KEY_DAYS, days.toString()).apply()
    }

    /**
     * Uses the default time zone; Locale.US keeps the digits ASCII so keys match across locale
     * changes.
     */
    private fun day(ms: Long): String =
        java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(java.util.Date(ms))

    /** Live snapshot for the status panel. */
    fun snapshot(): Map<String, Any> {
        val r = rx(); val t = tx()
        val active = sessionRx0 >= 0
        return mapOf(
            "rx" to r, "tx" to t,
            "sessionRx" to if (active) r - sessionRx0 else 0L,
            "sessionTx" to if (active) t - sessionTx0 else 0L,
        )
    }

    /** Last 7 days (oldest first) for the daily-usage chart. */
    fun lastDays(context: Context): List<Map<String, Any>> {
        record() // flush pending delta
        val days = try {
            JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_DAYS, "{}") ?: "{}")
        } catch (_: Exception) { JSONObject() }
        // Seven entries from six days ago to today; days without data read 0.
        return (6 downTo 0).map {
            val key = day(System.currentTimeMillis() - it * 86_400_000L)
            mapOf("day" to key, "bytes" to days.optLong(key, 0))
        }
    }
}
