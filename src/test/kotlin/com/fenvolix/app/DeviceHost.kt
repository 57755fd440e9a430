// What a device gives and Robolectric lacks: the VPN builder's system calls, traffic counters.
package com.fenvolix.app

import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject lateinit var builder: VpnService.Builder

    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor {
        // Keeps the builder so tests can read its settings, and returns one end of a pipe so
        // connect gets a real fd.
        built = builder
        return ParcelFileDescriptor.createPipe()[0]
    }

    companion object {
        var built: VpnService.Builder? = null
    }
}

@Implements(TrafficStats::class)
class ShadowTrafficStats {
    /**
     * The uid is ignored: every uid reads the same totals the tests set.
     */
    companion object {
        var rx = 0L
        var tx = 0L

        @JvmStatic @Implementation
        fun getUidRxBytes(uid: Int) = rx

        @JvmStatic @Implementation
        fun getUidTxBytes(uid: Int) = tx
    }
}
