/*
 * Reports three device facts from platform data: whether build properties match known emulator
 * images, whether the build carries test keys or an su binary sits in a common path, and which
 * package installed the app.
 */
package com.fenvolix.app

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/** Emulator, root and installer signals reported by deviceInfo. */
object DeviceSignals {
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.startsWith("unknown") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu" ||
            Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk")

    fun isRooted(): Boolean = Build.TAGS?.contains("test-keys") == true ||
        listOf("/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su").any { File(it).exists() }

    /** Package that installed this app; null when unknown (sideloaded, or the lookup fails). */
    fun installer(context: Context): String? = try {
        val pm = context.packageManager
        // getInstallSourceInfo exists only from Android 11 (R), so older releases use the
        // deprecated getInstallerPackageName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            pm.getInstallSourceInfo(context.packageName).installingPackageName
        } else {
            @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
        }
    } catch (_: PackageManager.NameNotFoundException) { null }
}
