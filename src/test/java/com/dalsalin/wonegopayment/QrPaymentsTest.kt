/*
 * Exercises the QR payment dialog against a DriverBackend started inside each test by showQr. The
 * chosen provider mode decides whether the app gets a UPI string, an image URL or a checkout page.
 * Time-based behaviour such as polling and the automatic close is driven by advancing the main
 * looper's clock, not by real waiting.
 */
package com.dalsalin.wonegopayment

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dalsalin.wonegopayment.network.BackendApiClient
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.DriverBackend
import java.time.Duration

/** Jobs 6, 7, 8 and 9: the QR dialogs against the stand-in backend in its provider modes. */
@RunWith(RobolectricTestRunner::class)
class QrPaymentsTest {
    private lateinit var backend: DriverBackend
    private lateinit var activity: MainActivity
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @After
    fun tearDown() = backend.stop()

    /** Signs in, opens the wallet and taps Show UPI QR for ₹150; returns the dialog it opens. */
    private fun showQr(provider: String, online: Boolean = true): Dialog {
        backend = startBackend(provider)
        signIn(ctx)
        // Stopping after sign-in keeps a valid session while every later call fails as
        // unreachable, the payment create included.
        if (!online) backend.stop()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etManualAmount).setText("150")
        activity.findViewById<Button>(R.id.btnGenerateQr).performClick()
        // The payment is created on an IO thread, so the dialog appears only after waitFor has
        // pumped the looper.
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Dialog.click(id: Int) = findViewById<Button>(id).performClick()
    /**
     * A fresh backend numbers its payments from 1, so the ₹150 payment is always RIDE000001.
     */
    private fun backendStatus() = runBlocking { BackendApiClient.pollPaymentStatus(ctx, "RIDE000001")!!.status }
    private fun paidByProvider() = backend.post("/stub/provider/paid?rideEventId=RIDE000001")

    private fun decodeQr(dialog: Dialog): String {
        // Decoding the shown bitmap checks what the QR actually encodes, not just that an image is
        // present.
        val bmp = (dialog.findViewById<ImageView>(R.id.ivQrCode).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text
    }

    @Test
    fun upiQrPaidByPollingShowsBannerSpeaksAndCloses() {
        val dialog = showQr("upi_fallback")
        assertEquals("₹150.00", dialog.text(R.id.tvOverlayAmount))
        assertTrue(decodeQr(dialog).startsWith("upi://pay?pa=wongo.stub@upi"))
        paidByProvider()
        // Moves the looper's clock 2 seconds ahead so the app's scheduled status checks can run
        // and see PAID.
        looper.idleFor(Duration.ofSeconds(2))
        waitFor { dialog.text(R.id.tvPaymentStatus) == "PAYMENT RECEIVED! (₹150)" }
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Reporting a ready engine by hand lets the queued announcement be spoken, so its exact
        // sentence can be read back.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS) // the device's speech engine is ready
        looper.idle()
        assertEquals("Rupees 150 received in Wongo Wallet", tts.lastSpokenText)
        assertEquals("", activity.findViewById<EditText>(R.id.etManualAmount).text.toString())
        waitFor { activity.findViewById<TextView>(R.id.tvTodayUpi).text.toString() == "₹150" }
        // Three more seconds let the dialog's timed close run.
        looper.idleFor(Duration.ofSeconds(3))
        assertFalse(dialog.isShowing)
    }

    @Test
    fun razorpayQrLoadedFromImageUrlPaidByPolling() {
        val dialog = showQr("razorpay")
        assertEquals("Waiting for UPI payment...", dialog.text(R.id.tvPaymentStatus))
        // In razorpay mode the picture is fetched from the backend's /qr PNG URL, so the test
        // waits for it to arrive as a bitmap.
        waitFor { dialog.findViewById<ImageView>(R.id.ivQrCode).drawable is BitmapDrawable }
        paidByProvider()
        looper.idleFor(Duration.ofSeconds(2))
        waitFor { dialog.text(R.id.tvPaymentStatus) == "PAYMENT RECEIVED! (₹150)" }
    }

    @Test
    fun offlineQrUsesFallbackVpaAndDoesNotPoll() {
        val dialog = showQr("upi_fallback", online = false)
        // Offline, the app builds its own UPI link: payee merchant@upi URL-encoded, amount
        // formatted as 150.00.
        assertEquals("upi://pay?pa=merchant%40upi&pn=Demo%20Merchant&am=150.00&cu=INR&tn=Wongo%20Wallet", decodeQr(dialog))
        // The dialog gets ten seconds with no backend. It must stay open with its first status,
        // since no status check can report PAID.
        looper.idleFor(Duration.ofSeconds(10))
        assertTrue(dialog.isShowing)
        assertEquals("Scan UPI QR to Pay Wongo Wallet", dialog.text(R.id.tvPaymentStatus))
    }

    @Test
    fun cashFromQrDialogIsCollectedAtBackend() {
        val dialog = showQr("upi_fallback")
        dialog.click(R.id.btnMarkCash)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.llConfirmPopup).visibility)
        // The confirm text shows the amount with two decimals, even though 150 was typed.
        assertEquals("Did you receive ₹150.00 in cash?", dialog.text(R.id.tvConfirmMessage))
        dialog.click(R.id.btnConfirmYes)
        waitFor { !dialog.isShowing }
        assertEquals("CASH_COLLECTED_LOGGED", backendStatus())
        waitFor { activity.findViewById<TextView>(R.id.tvTodayCash).text.toString() == "₹150" }
    }

    @Test
    fun cancelFromQrDialogCancelsAtBackendAndNoGoesBack() {
        val dialog = showQr("upi_fallback")
        dialog.click(R.id.btnCloseOverlay)
        // No only hides the popup and brings the action buttons back.
        dialog.click(R.id.btnConfirmNo)
        assertEquals(View.VISIBLE, dialog.findViewById<View>(R.id.llActionButtons).visibility)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.llConfirmPopup).visibility)
        dialog.click(R.id.btnCloseOverlay)
        // The second close puts the cancel prompt into the same popup views.
        assertEquals("Cancel QR Payment?", dialog.text(R.id.tvConfirmTitle))
        dialog.click(R.id.btnConfirmYes)
        waitFor { !dialog.isShowing }
        assertEquals("CANCELLED", backendStatus())
    }

    @Test
    fun webCheckoutLoadsPageAndBridgeShowsBannerOnlyWhenPaid() {
        val dialog = showQr("razorpay_checkout")
        val webView = dialog.findViewById<WebView>(R.id.webRazorpayCheckout)
        // In razorpay_checkout mode the app loads the backend's checkout page for the payment into
        // a WebView instead of showing a QR image.
        assertEquals("${backend.baseUrl}/pay/checkout?rideEventId=RIDE000001", shadowOf(webView).lastLoadedUrl)
        val bridge = shadowOf(webView).getJavascriptInterface("WongoBridge")
        // getJavascriptInterface returns a plain Object, so onPaymentDone is found and called by
        // reflection, as the page's script would call it.
        val onPaymentDone = bridge.javaClass.getMethod("onPaymentDone", String::class.java)

        onPaymentDone.invoke(bridge, "")
        val end = System.currentTimeMillis() + 300
        // A fixed 300 ms window is used instead of waitFor because the check is that nothing
        // happens: an empty payment id must not show the banner.
        while (System.currentTimeMillis() < end) { Thread.sleep(10); looper.idle() }
        assertEquals("", dialog.text(R.id.tvRzpDlgStatus))

        paidByProvider()
        // Now that the payment is PAID, the backend's id pay_RIDE000001 is the value the checkout
        // page would pass on.
        onPaymentDone.invoke(bridge, "pay_RIDE000001")
        waitFor { dialog.text(R.id.tvRzpDlgStatus) == "PAYMENT RECEIVED! (₹150)" }
    }

    @Test
    fun webCheckoutCashConfirmedReachesBackend() {
        val dialog = showQr("razorpay_checkout")
        // In web mode cash is confirmed in a separate AlertDialog, whose positive button is
        // pressed next.
        dialog.click(R.id.btnWebMarkCash)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { !dialog.isShowing }
        assertEquals("CASH_COLLECTED_LOGGED", backendStatus())
    }
}
