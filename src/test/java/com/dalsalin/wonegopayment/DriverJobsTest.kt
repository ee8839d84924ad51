/*
 * Drives the sign-in and wallet screens under Robolectric against a DriverBackend started fresh
 * for each test, so payments and totals always start empty. Tests seed data through
 * BackendApiClient or through the backend's own POST hooks, then open a screen. waitFor then pumps
 * the main looper until the app's background calls have landed. Assertions read only on-screen
 * text, toasts, started intents and AppConfig.
 */
package com.dalsalin.wonegopayment

import android.content.DialogInterface
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalsalin.wonegopayment.config.AppConfig
import com.dalsalin.wonegopayment.network.BackendApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.DriverBackend

/** Jobs 1, 2, 3, 5, 10 and 12 through the real screens against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
class DriverJobsTest {
    private lateinit var backend: DriverBackend
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        backend = startBackend()
    }

    @After
    fun tearDown() = backend.stop()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Returns the controller rather than the activity, so a test can pause and resume it. The wait
     * ends once the balance text is filled in, which is taken as the sign that the first summary
     * has arrived.
     */
    private fun openWallet() = Robolectric.buildActivity(MainActivity::class.java).setup()
        .also { c -> waitFor { c.get().text(R.id.tvWalletBalance).isNotEmpty() } }

    private fun signInThrough(password: String): LoginActivity {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLoginDriverName).setText("Ravi")
        activity.findViewById<EditText>(R.id.etLoginDriverId).setText("D100")
        activity.findViewById<EditText>(R.id.etLoginPin).setText(password)
        activity.findViewById<Button>(R.id.btnLogin).performClick()
        // Waits for any toast, success or refusal; this works because each test starts with no
        // toasts shown.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return activity
    }

    /** Cash ₹100, UPI ₹150 paid, UPI ₹60 pending and UPI ₹70 cancelled. */
    private fun makePayments() = runBlocking {
        BackendApiClient.createManualPayment(ctx, 100.0, "CASH")
        // The id comes from the create response, so the paid notice hits exactly this ₹150
        // payment. The !! fails the test if the backend gave no answer.
        backend.post("/stub/provider/paid?rideEventId=" + BackendApiClient.createManualPayment(ctx, 150.0, "QR")!!.rideEventId)
        BackendApiClient.createManualPayment(ctx, 60.0, "QR")
        // Cancelling straight after creating leaves the ₹70 payment CANCELLED, so it must count in
        // no total.
        BackendApiClient.cancelPendingPayment(ctx, BackendApiClient.createManualPayment(ctx, 70.0, "QR")!!.rideEventId)
    }

    /**
     * Reads the second TextView inside each row's second child. This depends on the nesting of the
     * rows the app builds and breaks if that nesting changes.
     */
    private fun rowTexts(container: LinearLayout) = (0 until container.childCount).map { i ->
        val row = container.getChildAt(i) as LinearLayout
        ((row.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).text.toString()
    }

    @Test
    fun signInAcceptedSavesSessionAndOpensWallet() {
        val activity = signInThrough("1234")
        // The welcome uses the full name from the backend's driver record, not the shorter name
        // typed in. The vehicle number also comes from the backend.
        assertEquals("Welcome, Ravi Kumar!", ShadowToast.getTextOfLatestToast())
        assertTrue(AppConfig.isLoggedIn(ctx))
        assertEquals("TN01AB1234", AppConfig.getVehicleNumber(ctx))
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun signInRefusedShowsServerErrorAndEnablesButton() {
        // The backend answers 401 with an error body, which the client reads from errorStream.
        // That is why the toast shows the server's text instead of the unreachable-server message.
        val activity = signInThrough("9999")
        assertEquals("Invalid Driver ID or password", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.findViewById<Button>(R.id.btnLogin).isEnabled)
        assertFalse(AppConfig.isLoggedIn(ctx))
    }

    @Test
    fun walletHomeShowsFiguresBannerAndRecentPayments() {
        signIn(ctx)
        makePayments()
        val controller = openWallet()
        val activity = controller.get()
        // A balance of 250.00 is UPI paid 150 plus cash logged 100. The pending 60 and cancelled
        // 70 add nothing, and the trip count of 2 counts the same two payments.
        assertEquals("₹250.00", activity.text(R.id.tvWalletBalance))
        assertEquals("Total Earnings: ₹250.00", activity.text(R.id.tvTotalLifetime))
        assertEquals("2", activity.text(R.id.tvTodayTripsCount))
        assertEquals("₹150", activity.text(R.id.tvTodayUpi))
        assertEquals("₹100", activity.text(R.id.tvTodayCash))
        val banner = activity.findViewById<TextView>(R.id.tvCashDepositBanner)
        assertEquals("Cash in Hand to Deposit: ₹100", banner.text.toString())
        assertEquals(Color.parseColor("#FCD34D"), banner.currentTextColor)
        val recent = rowTexts(activity.findViewById(R.id.llRecentPreviewContainer))
        // Four payments exist today, but only three rows show, because the cancelled one is left
        // out.
        assertEquals(3, recent.size)
        assertTrue(recent.none { "CANCELLED" in it })

        // The deposit moves the ₹100 from logged to deposited, so cash in hand in the summary
        // drops to 0.
        backend.post("/stub/office/deposit?driverId=D100")
        // The test relies on resume making the screen fetch the summary again.
        controller.pause().resume()
        waitFor { banner.text.toString() == "All cash settled with office (₹0 pending)" }
        assertEquals("₹0", activity.text(R.id.tvTodayCash))
    }

    @Test
    fun refreshShowsPaymentMadeMeanwhile() {
        signIn(ctx)
        val activity = openWallet().get()
        assertEquals("0", activity.text(R.id.tvTodayTripsCount))
        // This payment is made outside the screen, so only the Refresh button can bring it in; the
        // count moving from 0 to 1 proves a new fetch happened.
        runBlocking { BackendApiClient.createManualPayment(ctx, 40.0, "CASH") }
        activity.findViewById<Button>(R.id.btnRefreshSummary).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Wallet updated" }
        assertEquals("1", activity.text(R.id.tvTodayTripsCount))
    }

    @Test
    fun collectCashLogsPaymentOrKeepsAmountWhenServerIsDown() {
        signIn(ctx)
        val activity = openWallet().get()
        val etAmount = activity.findViewById<EditText>(R.id.etManualAmount)
        fun collect(amount: String) {
            // Counting toasts first lets the wait end on the new toast rather than on one shown
            // earlier.
            val toasts = ShadowToast.shownToastCount()
            etAmount.setText(amount)
            activity.findViewById<Button>(R.id.btnCollectCash).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { ShadowToast.shownToastCount() > toasts }
        }
        collect("120")
        assertEquals("Cash ₹120.00 logged to Wongo Wallet", ShadowToast.getTextOfLatestToast())
        // A logged payment empties the amount field, and the today-cash tile then reaches ₹120
        // without a manual refresh.
        assertEquals("", etAmount.text.toString())
        waitFor { activity.text(R.id.tvTodayCash) == "₹120" }

        // With the server stopped, the create call returns null. The typed 80 stays in the field
        // so the driver can try again.
        backend.stop()
        collect("80")
        assertEquals("Could not reach server. Try again.", ShadowToast.getTextOfLatestToast())
        assertEquals("80", etAmount.text.toString())
    }

    @Test
    fun historyFiltersUpiAndCash() {
        signIn(ctx)
        makePayments()
        val activity = openWallet().get()
        activity.findViewById<Button>(R.id.navTrips).performClick()
        val trips = activity.findViewById<LinearLayout>(R.id.llTripsContainer)
        // Three of the four payments show. The filters then narrow the list to the paid ₹150 for
        // UPI and to the ₹100 for cash.
        waitFor { trips.childCount == 3 }
        activity.findViewById<Button>(R.id.btnFilterUpi).performClick()
        // Each row's text is split on " • ", and its second part is the status label the filter is
        // judged by.
        assertEquals(listOf("UPI PAID"), rowTexts(trips).map { it.split(" • ")[1] })
        activity.findViewById<Button>(R.id.btnFilterCash).performClick()
        assertEquals(listOf("CASH IN HAND"), rowTexts(trips).map { it.split(" • ")[1] })
    }

    @Test
    fun logoutClearsTokenAndOpensFilledLogin() {
        signIn(ctx)
        val activity = openWallet().get()
        activity.findViewById<Button>(R.id.btnLogout).performClick()
        // The session is cleared at once, yet the new login screen is filled with the saved name
        // and driver id, so logout keeps those two.
        assertFalse(AppConfig.isLoggedIn(ctx))
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("Ravi Kumar", login.findViewById<EditText>(R.id.etLoginDriverName).text.toString())
        assertEquals("D100", login.findViewById<EditText>(R.id.etLoginDriverId).text.toString())
    }
}
