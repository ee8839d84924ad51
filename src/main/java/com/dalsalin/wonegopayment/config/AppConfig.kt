/*
 * Stores the driver login session and a Tamil-language flag in one private SharedPreferences file,
 * fetched through the application context on each call. saveLoginSession writes the token, ID,
 * name and vehicle number in one edit. clearLoginSession removes only the token, so isLoggedIn
 * turns false while the other three values stay readable. The backend base URL comes from a JVM
 * system property rather than from preferences.
 */
package com.dalsalin.wonegopayment.config

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists driver session and optional app language.
 */
object AppConfig {
    private const val PREFS_NAME = "wonegopayment_prefs"
    private const val KEY_DRIVER_TOKEN = "driver_auth_token"
    private const val KEY_DRIVER_ID = "driver_id"
    private const val KEY_DRIVER_NAME = "driver_name"
    private const val KEY_VEHICLE_NO = "vehicle_no"
    private const val KEY_TAMIL_ENABLED = "tamil_lang_enabled"

    fun getDriverId(context: Context): String =
        prefs(context).getString(KEY_DRIVER_ID, "") ?: ""

    fun getDriverName(context: Context): String =
        prefs(context).getString(KEY_DRIVER_NAME, "") ?: ""

    fun getVehicleNumber(context: Context): String =
        prefs(context).getString(KEY_VEHICLE_NO, "") ?: ""

    fun getDriverToken(context: Context): String? =
        prefs(context).getString(KEY_DRIVER_TOKEN, null)

    /**
     * A missing token and a blank token both count as logged out, so a saved whitespace-only token
     * reads as not logged in.
     */
    fun isLoggedIn(context: Context): Boolean = !getDriverToken(context).isNullOrBlank()

    fun saveLoginSession(
        context: Context,
        token: String,
        driverId: String,
        driverName: String,
        vehicleNumber: String,
    ) {
        // apply() writes to disk in the background, but later reads through these preferences see
        // the new values at once.
        prefs(context).edit()
            .putString(KEY_DRIVER_TOKEN, token)
            .putString(KEY_DRIVER_ID, driverId.trim())
            .putString(KEY_DRIVER_NAME, driverName.trim())
            .putString(KEY_VEHICLE_NO, vehicleNumber.trim())
            .apply()
    }

    fun clearLoginSession(context: Context) {
        prefs(context).edit().remove(KEY_DRIVER_TOKEN).apply()
    }

    /** Driver API base URL (no trailing slash); the JVM property wonegopayment.backendBaseUrl overrides it. */
    fun getBackendBaseUrl(context: Context): String =
        System.getProperty("wonegopayment.backendBaseUrl", "https://api.example").trimEnd('/')

    fun isTamilEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_TAMIL_ENABLED, false)

    fun setTamilEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_TAMIL_ENABLED, enabled).apply()
    }

    /** Default UPI VPA used as a fallback. */
    val fallbackUpiVpa: String get() = "merchant@upi"

    /** Default merchant name used as a fallback. */
    val fallbackMerchantName: String get() = "Demo Merchant"

    /**
     * Going through applicationContext means any Context, such as an Activity, reaches the same
     * process-wide preferences file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
