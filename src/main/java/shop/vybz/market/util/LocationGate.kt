package shop.vybz.market.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat

/** Checks that live location sharing needs: the permission and the device's location setting. */
object LocationGate {
    /** What still stands between the app and a location fix. */
    enum class Readiness { READY, NEEDS_PERMISSION, NEEDS_DEVICE_LOCATION }

    /** True when fine or coarse location is granted; a coarse-only grant is enough. */
    fun permissionGranted(context: Context): Boolean =
        listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).any {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** GPS when it is on, else the network provider, else null (no fix possible). */
    fun pickProvider(gps: Boolean, network: Boolean): String? = when {
        gps -> LocationManager.GPS_PROVIDER
        network -> LocationManager.NETWORK_PROVIDER
        else -> null
    }

    /** True when the device's location setting is on. */
    fun deviceLocationEnabled(context: Context): Boolean =
        context.getSystemService(LocationManager::class.java)?.let { LocationManagerCompat.isLocationEnabled(it) } == true

    /** After a refusal: true when the system will no longer show the permission prompt. */
    fun permissionPermanentlyDenied(activity: Activity): Boolean =
        !permissionGranted(activity) &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)

    /** The permission is checked before the device setting. */
    fun readiness(context: Context): Readiness = when {
        !permissionGranted(context) -> Readiness.NEEDS_PERMISSION
        !deviceLocationEnabled(context) -> Readiness.NEEDS_DEVICE_LOCATION
        else -> Readiness.READY
    }

    /** Opens the system's location settings screen. */
    fun openDeviceLocationSettings(context: Context) {
        context.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Opens this app's system settings page, where a refused permission can be granted. */
    fun openAppSettings(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
