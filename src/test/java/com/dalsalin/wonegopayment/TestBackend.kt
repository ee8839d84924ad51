/*
 * Shared helpers for the Robolectric tests. They start a DriverBackend and point the app at it
 * through a system property, sign a driver in without the UI, and pump the main looper while
 * background HTTP calls finish.
 */
package com.dalsalin.wonegopayment

import android.content.Context
import android.os.Looper
import com.dalsalin.wonegopayment.config.AppConfig
import com.dalsalin.wonegopayment.network.BackendApiClient
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.DriverBackend
import java.net.HttpURLConnection
import java.net.URL

/** Starts the stand-in backend on a free port and points the app at it. */
fun startBackend(provider: String = "upi_fallback"): DriverBackend =
    DriverBackend(provider = provider).start().also { System.setProperty("wonegopayment.backendBaseUrl", it.baseUrl) }

/** Runs the main looper until the condition holds: the app's HTTP calls end on IO threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition()) {
        // Gives up after 5 seconds with an IllegalStateException, so a screen that never reaches
        // the expected state fails the test instead of hanging it.
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        // Sleeping gives the IO threads time to finish; idle then runs whatever they posted back
        // to the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Signs driver D100 in through the app's client and saves the session as LoginActivity does. */
fun signIn(ctx: Context) = runBlocking {
    // The !! turns an unreachable backend or a refused sign-in into an immediate test failure.
    val driver = BackendApiClient.loginDriver(ctx, "Ravi Kumar", "D100", "1234")!!
    AppConfig.saveLoginSession(ctx, driver.token!!, "D100", "Ravi Kumar", "TN01AB1234")
}

/** One of the stand-in's own calls, which no app makes: the provider's "paid" or the office's deposit. */
fun DriverBackend.post(path: String): Int =
    (URL(baseUrl + path).openConnection() as HttpURLConnection).run { requestMethod = "POST"; responseCode }
