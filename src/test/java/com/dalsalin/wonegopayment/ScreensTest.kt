/*
 * Checks behaviour that needs no server answer: sign-in input checks, and the wallet screen's
 * header, tabs, language switch and amount presets. Each test first points the app at loopback
 * port 1, so any network call fails straight away instead of reaching a server.
 */
package com.dalsalin.wonegopayment

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.dalsalin.wonegopayment.config.AppConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The two screens opened with no backend behind them (a closed port). */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @Before
    fun noBackend() {
        // This is set before each test because other test classes leave their own backend URL in
        // this JVM-wide property.
        System.setProperty("wonegopayment.backendBaseUrl", "http://127.0.0.1:1")
    }

    @Test
    fun loginWithAnEmptyFieldToastsAndSendsNothing() {
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etLoginDriverName).setText("Ravi")
        activity.findViewById<EditText>(R.id.etLoginDriverId).setText("D100")
        // A password of only spaces counts as empty. It is rejected before any request, as the
        // input toast in place of a server message shows.
        activity.findViewById<EditText>(R.id.etLoginPin).setText("   ")
        val btnLogin = activity.findViewById<Button>(R.id.btnLogin)
        btnLogin.performClick()

        assertEquals("Enter Name, Driver ID & Password", ShadowToast.getTextOfLatestToast())
        // The button keeps its normal label and enabled state because no sign-in ever started.
        assertTrue(btnLogin.isEnabled)
        assertEquals("Sign In to Wallet", btnLogin.text.toString())
    }

    @Test
    fun walletScreenShowsDriverSwitchesTabsLanguageAndAmounts() {
        val ctx = RuntimeEnvironment.getApplication()
        // Saving a session directly skips sign-in, so the wallet opens without a backend.
        AppConfig.saveLoginSession(ctx, "token-1", "D100", "ravi kumar", "TN01AB1234")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The avatar shows the two saved words' initials in upper case, while the header shows the
        // name exactly as saved.
        assertEquals("RK", activity.findViewById<TextView>(R.id.tvDriverAvatar).text.toString())
        assertEquals("ravi kumar", activity.findViewById<TextView>(R.id.tvDriverHeader).text.toString())
        assertEquals("D100 • TN01AB1234", activity.findViewById<TextView>(R.id.tvDriverSub).text.toString())

        activity.findViewById<Button>(R.id.navTrips).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.tabTrips).visibility)
        assertEquals(View.GONE, activity.findViewById<LinearLayout>(R.id.tabWallet).visibility)
        activity.findViewById<Button>(R.id.navSettings).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.tabSettings).visibility)

        val switchTamil = activity.findViewById<Switch>(R.id.switchTamil)
        val navWallet = activity.findViewById<Button>(R.id.navWallet)
        switchTamil.isChecked = true
        // Toggling the switch relabels the navigation at once and saves the choice; switching back
        // restores the English label.
        assertEquals("வாலட்", navWallet.text.toString())
        assertTrue(AppConfig.isTamilEnabled(ctx))
        switchTamil.isChecked = false
        assertEquals("Wallet", navWallet.text.toString())
        assertFalse(AppConfig.isTamilEnabled(ctx))

        navWallet.performClick()
        activity.findViewById<Button>(R.id.btnPreset150).performClick()
        val etAmount = activity.findViewById<EditText>(R.id.etManualAmount)
        assertEquals("150", etAmount.text.toString())

        etAmount.setText("0")
        activity.findViewById<Button>(R.id.btnGenerateQr).performClick()
        // Zero fails the range check before any request is made, so the toast names the allowed
        // range.
        assertEquals("Enter a valid amount (₹1 - ₹50,000)", ShadowToast.getTextOfLatestToast())
    }
}
