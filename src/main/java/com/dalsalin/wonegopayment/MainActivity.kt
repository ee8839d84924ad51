/*
 * Runs the driver's main screen. It gates on login, switches three tabs from a bottom bar, shows a
 * wallet summary fetched from the backend, and takes a fare either as a payment QR or as a logged
 * cash sum. A QR request goes to BackendApiClient.createManualPayment and opens either an in-app
 * QR dialog or a WebView checkout dialog. Both dialogs register in activeQrDialog and start a
 * two-second status poller held in qrPollingJob. When the poller or the page bridge sees PAID, the
 * summary is fetched again, and renderSummary redraws the metrics and trip lists and caches the
 * result in lastSummary. Filter chips and the Tamil switch redraw from that cache without a
 * request, and every coroutine runs on the main thread in uiScope until onDestroy.
 */
package com.dalsalin.wonegopayment

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import coil.Coil
import coil.request.ImageRequest

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import com.dalsalin.wonegopayment.config.AppConfig
import com.dalsalin.wonegopayment.config.AppStrings
import com.dalsalin.wonegopayment.network.BackendApiClient
import com.dalsalin.wonegopayment.network.DriverSummaryResponse
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import com.dalsalin.wonegopayment.network.TripItem
import com.dalsalin.wonegopayment.overlay.QrCodeGenerator

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MainActivity : AppCompatActivity() {

    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     * Cancelling it in onDestroy stops every coroutine still running for this screen.
     */
    private val activityJob = SupervisorJob()
    /**
     * Dispatchers.Main keeps every coroutine body on the UI thread, so views can be touched
     * directly after each suspending backend call.
     */
    private val uiScope = CoroutineScope(Dispatchers.Main + activityJob)

    private lateinit var btnLogout: Button
    private lateinit var tvHeaderSubtitle: TextView
    private lateinit var tvDriverAvatar: TextView
    private lateinit var tvDriverHeader: TextView
    private lateinit var tvDriverSub: TextView
    private lateinit var tvShiftBadge: TextView

    private lateinit var tabWallet: LinearLayout
    private lateinit var tabTrips: LinearLayout
    private lateinit var tabSettings: LinearLayout
    
    private lateinit var navWallet: MaterialButton
    private lateinit var navTrips: MaterialButton
    private lateinit var navSettings: MaterialButton

    private lateinit var tvWalletBalance: TextView
    private lateinit var tvTotalLifetime: TextView
    private lateinit var tvTodayTripsCount: TextView
    private lateinit var tvTodayUpi: TextView
    private lateinit var tvTodayCash: TextView
    private lateinit var llCashDepositBanner: LinearLayout
    private lateinit var tvCashDepositBanner: TextView

    private lateinit var tilAmountInput: TextInputLayout
    internal lateinit var etManualAmount: EditText
    internal lateinit var btnGenerateQr: MaterialButton
    internal lateinit var btnCollectCash: MaterialButton

    private lateinit var llRecentPreviewContainer: LinearLayout
    private lateinit var llTripsContainer: LinearLayout

    private lateinit var btnFilterAll: MaterialButton
    private lateinit var btnFilterUpi: MaterialButton
    private lateinit var btnFilterCash: MaterialButton

    private lateinit var switchTamil: Switch
    private lateinit var tvAccountInfoBody: TextView

    /**
     * Holds one of "ALL", "UPI" or "CASH". renderSummary reads it to choose which trips reach the
     * history list, and any other value shows all of them.
     */
    private var currentTripFilter = "ALL"
    /**
     * The last summary drawn, kept so filter and language changes can redraw without fetching; it
     * stays null until the first fetch succeeds.
     */
    private var lastSummary: DriverSummaryResponse? = null
    /**
     * Created on the first spoken confirmation and shut down in onDestroy.
     */
    private var tts: TextToSpeech? = null
    /**
     * The payment dialog now open. There is at most one, because both dialog builders call
     * dismissQrDialog first, and each dialog's dismiss listener clears this field.
     */
    internal var activeQrDialog: Dialog? = null
    /**
     * The running status poller. The checkout bridge also reads it, and null there means the PAID
     * result was already handled or no poll is running.
     */
    private var qrPollingJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checked before setContentView, so a logged-out start inflates nothing and returns before
        // any lateinit view is touched.
        if (!AppConfig.isLoggedIn(this)) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_main)

        // Bind views
        btnLogout             = findViewById(R.id.btnLogout)
        tvHeaderSubtitle      = findViewById(R.id.tvHeaderSubtitle)
        tvDriverAvatar        = findViewById(R.id.tvDriverAvatar)
        tvDriverHeader        = findViewById(R.id.tvDriverHeader)
        tvDriverSub           = findViewById(R.id.tvDriverSub)
        tvShiftBadge          = findViewById(R.id.tvShiftBadge)

        tabWallet             = findViewById(R.id.tabWallet)
        tabTrips              = findViewById(R.id.tabTrips)
        tabSettings           = findViewById(R.id.tabSettings)

        navWallet             = findViewById(R.id.navWallet)
        navTrips              = findViewById(R.id.navTrips)
        navSettings           = findViewById(R.id.navSettings)

        tvWalletBalance       = findViewById(R.id.tvWalletBalance)
        tvTotalLifetime       = findViewById(R.id.tvTotalLifetime)
        tvTodayTripsCount     = findViewById(R.id.tvTodayTripsCount)
        tvTodayUpi            = findViewById(R.id.tvTodayUpi)
        tvTodayCash           = findViewById(R.id.tvTodayCash)
        llCashDepositBanner   = findViewById(R.id.llCashDepositBanner)
        tvCashDepositBanner   = findViewById(R.id.tvCashDepositBanner)

        tilAmountInput        = findViewById(R.id.tilAmountInput)
        etManualAmount        = findViewById(R.id.etManualAmount)
        btnGenerateQr         = findViewById(R.id.btnGenerateQr)
        btnCollectCash        = findViewById(R.id.btnCollectCash)
 
        llRecentPreviewContainer = findViewById(R.id.llRecentPreviewContainer)
        llTripsContainer = findViewById(R.id.llTripsContainer)
 
        btnFilterAll          = findViewById(R.id.btnFilterAll)
        btnFilterUpi          = findViewById(R.id.btnFilterUpi)
        btnFilterCash         = findViewById(R.id.btnFilterCash)
 
        switchTamil           = findViewById(R.id.switchTamil)
        tvAccountInfoBody     = findViewById(R.id.tvAccountInfoBody)

        // The saved state is applied before the listener is attached, so setting it here neither
        // writes the setting back nor runs applyLanguage.
        switchTamil.isChecked = AppConfig.isTamilEnabled(this)
        switchTamil.setOnCheckedChangeListener { _, isChecked ->
            AppConfig.setTamilEnabled(this, isChecked)
            applyLanguage()
        }

        // Setup bottom navigation
        navWallet.setOnClickListener   { selectTab(0) }
        // Opening the trips tab also refetches, so the history reflects payments made since the
        // last fetch.
        navTrips.setOnClickListener    { selectTab(1); refreshDriverSummary() }
        navSettings.setOnClickListener { selectTab(2) }

        val tvViewAllTrips = findViewById<TextView>(R.id.tvViewAllTrips)
        tvViewAllTrips.setOnClickListener {
            selectTab(1)
            refreshDriverSummary()
        }

        // Setup filter chips
        btnFilterAll.setOnClickListener  { setTripFilter("ALL") }
        btnFilterUpi.setOnClickListener  { setTripFilter("UPI") }
        btnFilterCash.setOnClickListener { setTripFilter("CASH") }

        btnLogout.setOnClickListener {
            // The session is cleared before LoginActivity starts, and finish removes this screen
            // so Back does not return to it.
            AppConfig.clearLoginSession(this)
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        val btnRefreshSummary = findViewById<Button>(R.id.btnRefreshSummary)
        btnRefreshSummary.setOnClickListener {
            // Disabled while fetching so taps cannot stack requests. refreshWalletSummary restores
            // the label even if the fetch throws.
            btnRefreshSummary.isEnabled = false
            btnRefreshSummary.text = "..."
            refreshWalletSummary(btnRefreshSummary)
        }

        // Setup preset amount shortcut buttons
        findViewById<Button>(R.id.btnPreset50).setOnClickListener  { setAmountField(50) }
        findViewById<Button>(R.id.btnPreset100).setOnClickListener { setAmountField(100) }
        findViewById<Button>(R.id.btnPreset150).setOnClickListener { setAmountField(150) }
        findViewById<Button>(R.id.btnPreset200).setOnClickListener { setAmountField(200) }

        // Setup action button click listeners
        btnGenerateQr.setOnClickListener { handleShowQrClick() }
        btnCollectCash.setOnClickListener { handleCollectCashClick() }

        // Initialize dynamic driver text values
        val driverName = AppConfig.getDriverName(this)
        val driverId   = AppConfig.getDriverId(this)
        val vehicleNo  = AppConfig.getVehicleNumber(this)
        // Initials are the upper-cased first letters of the first two non-blank words. "alpha
        // beta gamma" gives "AB" because the empty piece from the double space is filtered out; a
        // one-word name gives one letter, and a blank name falls back to "WW".
        val initialsText = driverName.split(" ")
            .filter { it.isNotBlank() }
            .take(2)
            .mapNotNull { it.firstOrNull()?.uppercaseChar() }
            .joinToString("")
            .ifBlank { "WW" }

        tvDriverAvatar.text = initialsText
        tvDriverHeader.text = driverName
        tvDriverSub.text    = "$driverId • $vehicleNo"
        tvAccountInfoBody.text = "Driver: $driverName\nID: $driverId\nVehicle: $vehicleNo\nServer: HTTPS Connected"

        // applyLanguage runs once here for the saved language, then the wallet tab is selected and
        // the first fetch starts.
        applyLanguage()
        selectTab(0)
        refreshDriverSummary()
    }

    private fun setAmountField(amount: Int) {
        etManualAmount.setText(amount.toString())
        // Puts the cursor after the new digits, e.g. at position 3 after "150".
        etManualAmount.setSelection(etManualAmount.text.length)
    }

    /**
     * Returns the field as a number from 1 to 50000 inclusive, or shows a toast and returns null.
     * "0.5", "50000.01", "" and "abc" are rejected, while "1" and "50000" pass.
     */
    private fun parseValidAmount(): Double? {
        val input = etManualAmount.text.toString().trim()
        val amt = input.toDoubleOrNull()
        if (amt == null || amt < 1.0 || amt > 50000.0) {
            Toast.makeText(this, AppStrings.invalidAmount(this), Toast.LENGTH_SHORT).show()
            return null
        }
        return amt
    }

    private fun hideKeyboard() {
        // currentFocus is null when no view has focus; then nothing is hidden, but the amount
        // field still loses focus.
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        currentFocus?.windowToken?.let { imm.hideSoftInputFromWindow(it, 0) }
        etManualAmount.clearFocus()
    }

    // ── Real-time QR Generation & Polling ────────────────────────────────────

    private fun handleShowQrClick() {
        // An invalid amount stops here, with the toast from parseValidAmount, before any button is
        // disabled.
        val amount = parseValidAmount() ?: return
        hideKeyboard()

        // Both take-payment buttons stay disabled while the payment is created, so a second tap
        // cannot start a second request. The finally block re-enables them once a dialog is shown
        // or the call throws.
        btnGenerateQr.isEnabled = false
        btnCollectCash.isEnabled = false

        // The suspending create call waits without blocking the UI, and the dialog code after it
        // runs on the main thread.
        uiScope.launch {
            try {
                // A null result falls back to an offline payment whose id starts with "OFFLINE_".
                // startQrPolling recognises that prefix and does not poll, and the QR comes from
                // the local UPI link instead of the backend.
                val payment = BackendApiClient.createManualPayment(this@MainActivity, amount, "QR")
                    ?: PaymentCreateResponse(
                        true,
                        "OFFLINE_${System.currentTimeMillis()}",
                        "PENDING_PAYMENT",
                        amount,
                        "offline_upi",
                        upiString = buildOfflineFallbackUpi(amount),
                    )

                // The web checkout is chosen only for the "razorpay_checkout" provider with a
                // non-blank qrId. Every other response, the offline one included, gets the in-app
                // QR dialog.
                if (payment.provider == "razorpay_checkout" && !payment.qrId.isNullOrBlank()) {
                    showRazorpayWebDialog(payment)
                } else {
                    showInAppQrDialog(payment)
                }
            } finally {
                btnGenerateQr.isEnabled = true
                btnCollectCash.isEnabled = true
            }
        }
    }

    private fun handleCollectCashClick() {
        val amount = parseValidAmount() ?: return
        hideKeyboard()

        // Locale.US fixes the decimal point, so 150 shows as "₹150.00" whatever the device locale.
        val amountClean = String.format(Locale.US, "₹%.2f", amount)
        AlertDialog.Builder(this)
            .setTitle(AppStrings.confirmCashTitle(this))
            .setMessage(AppStrings.confirmCashMsg(this, amountClean))
            .setNegativeButton(AppStrings.confirmNo(this), null)
            .setPositiveButton(AppStrings.confirmCashYes(this)) { _, _ ->
                btnGenerateQr.isEnabled = false
                btnCollectCash.isEnabled = false
                collectCashPayment(amount, amountClean)
            }
            .show()
    }

    private fun buildOfflineFallbackUpi(amountInr: Double): String {
        return Uri.Builder()
            .scheme("upi")
            .authority("pay")
            .appendQueryParameter("pa", AppConfig.fallbackUpiVpa)
            .appendQueryParameter("pn", AppConfig.fallbackMerchantName)
            .appendQueryParameter("am", String.format(Locale.US, "%.2f", amountInr))
            .appendQueryParameter("cu", "INR")
            .appendQueryParameter("tn", "Wongo Wallet")
            .build()
            .toString()
    }

    private fun showInAppQrDialog(payment: PaymentCreateResponse) {
        // Closing any earlier payment dialog first also cancels its poller, so only one dialog and
        // one poll run at a time.
        dismissQrDialog()

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this).inflate(R.layout.overlay_payment_qr, null)
        dialog.setContentView(view)

        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is 92% of the screen width, so a 1080-pixel-wide screen gives 993 pixels
            // after truncation.
            val width = (resources.displayMetrics.widthPixels * 0.92f).toInt()
            setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        // Outside taps do not close the dialog; the Back key still can, and that runs the dismiss
        // listener as well.
        dialog.setCanceledOnTouchOutside(false)

        val tvQrBadge       = view.findViewById<TextView>(R.id.tvOverlayAppBadge)
        val tvAmountDisplay = view.findViewById<TextView>(R.id.tvOverlayAmount)
        val tvSubtitle      = view.findViewById<TextView>(R.id.tvOverlaySubtitle)
        val tvStatus        = view.findViewById<TextView>(R.id.tvPaymentStatus)
        val ivQrCode        = view.findViewById<ImageView>(R.id.ivQrCode)
        val btnMarkCash     = view.findViewById<Button>(R.id.btnMarkCash)
        val btnClose        = view.findViewById<Button>(R.id.btnCloseOverlay)
        val llActionButtons = view.findViewById<View>(R.id.llActionButtons)
        val llConfirmPopup  = view.findViewById<View>(R.id.llConfirmPopup)
        val tvConfirmTitle    = view.findViewById<TextView>(R.id.tvConfirmTitle)
        val tvConfirmMessage  = view.findViewById<TextView>(R.id.tvConfirmMessage)
        val btnConfirmNo  = view.findViewById<Button>(R.id.btnConfirmNo)
        val btnConfirmYes = view.findViewById<Button>(R.id.btnConfirmYes)

        tvQrBadge.text = AppStrings.qrBadge(this)
        tvAmountDisplay.text = String.format(Locale.US, "₹%.2f", payment.amountInr)
        tvSubtitle.text = AppStrings.scanSubtitle(this)
        // Only the "razorpay" provider gets the waiting text; offline and other providers get the
        // plain scan prompt.
        tvStatus.text = if (payment.provider == "razorpay") AppStrings.waitingRazorpay(this) else AppStrings.scanToPay(this)

        btnMarkCash.text = AppStrings.qrCashBtn(this)
        btnClose.text = AppStrings.qrCancelBtn(this)
        btnConfirmNo.text = AppStrings.confirmNo(this)

        // render QR
        if (!payment.qrImageUrl.isNullOrBlank()) {
            val loader = Coil.imageLoader(ivQrCode.context)
            val request = ImageRequest.Builder(ivQrCode.context)
                .data(payment.qrImageUrl)
                .target(ivQrCode)
                .build()
            loader.enqueue(request)
        } else if (!payment.upiString.isNullOrBlank()) {
            val bitmap = QrCodeGenerator.generateQrBitmap(payment.upiString)
            if (bitmap != null) ivQrCode.setImageBitmap(bitmap)
        }

        // A mutable box shared by the button lambdas below. It holds "", "CASH" or "CANCEL" and
        // decides what the confirm button does.
        val pendingAction = Ref.ObjectRef<String>()
        pendingAction.element = ""

        btnMarkCash.setOnClickListener(MarkCashClickListener(
            pendingAction, payment, tvConfirmTitle, this, tvConfirmMessage, btnConfirmYes, llActionButtons, llConfirmPopup
        ))

        // Cancel reuses the same confirm panel as cash, only with its own title, message, colour
        // and button text.
        btnClose.setOnClickListener {
            pendingAction.element = "CANCEL"
            tvConfirmTitle.text = AppStrings.confirmCancelTitle(this)
            tvConfirmMessage.text = AppStrings.confirmCancelMsg(this)
            // The cash and cancel paths each set the confirm button's colour and text, because one
            // panel serves both and keeps whatever was set last.
            btnConfirmYes.setBackgroundColor(Color.parseColor("#DC2626"))
            btnConfirmYes.text = AppStrings.confirmCancelYes(this)
            llActionButtons.visibility = View.GONE
            llConfirmPopup.visibility = View.VISIBLE
        }

        btnConfirmNo.setOnClickListener {
            // Backing out resets the action to "" and swaps the panel back for the action buttons.
            pendingAction.element = ""
            llConfirmPopup.visibility = View.GONE
            llActionButtons.visibility = View.VISIBLE
        }

        // The confirm button disables itself before the backend call, so a second tap cannot
        // settle or cancel twice. With an empty action it does nothing.
        btnConfirmYes.setOnClickListener {
            if (pendingAction.element == "CASH") {
                btnConfirmYes.isEnabled = false
                settleCashPayment(payment)
            } else if (pendingAction.element == "CANCEL") {
                btnConfirmYes.isEnabled = false
                cancelInAppPayment(payment)
            }
        }

        // Runs however the dialog closes, so polling stops with it and activeQrDialog never points
        // at a closed dialog.
        dialog.setOnDismissListener {
            qrPollingJob?.cancel()
            qrPollingJob = null
            activeQrDialog = null
        }

        // Registered before showing and before polling starts, so dismissQrDialog can reach it
        // from then on.
        activeQrDialog = dialog
        dialog.show()

        // Start polling
        startQrPolling(payment.rideEventId, payment.amountInr, tvStatus)
    }

    private fun showRazorpayWebDialog(payment: PaymentCreateResponse) {
        dismissQrDialog()

        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_razorpay_checkout, null)
        dialog.setContentView(view)

        dialog.window?.run {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is 95% by 85% of the screen, so 1080 by 2400 pixels gives 1026 by 2040.
            val width  = (resources.displayMetrics.widthPixels  * 0.95f).toInt()
            val height = (resources.displayMetrics.heightPixels * 0.85f).toInt()
            setLayout(width, height)
        }
        dialog.setCanceledOnTouchOutside(false)

        val tvAmount  = view.findViewById<TextView>(R.id.tvRzpDlgAmount)
        val tvStatus  = view.findViewById<TextView>(R.id.tvRzpDlgStatus)
        val webView   = view.findViewById<WebView>(R.id.webRazorpayCheckout)
        val btnCash   = view.findViewById<Button>(R.id.btnWebMarkCash)
        val btnCancel = view.findViewById<Button>(R.id.btnWebCancel)

        tvAmount.text = String.format(Locale.US, "₹%.2f", payment.amountInr)

        btnCash.text = AppStrings.qrCashBtn(this)
        btnCancel.text = AppStrings.qrCancelBtn(this)

        // The checkout page needs JavaScript and DOM storage. With
        // setSupportMultipleWindows(false), a window the page opens loads in this same WebView.
        webView.settings.apply {
            javaScriptEnabled              = true
            domStorageEnabled              = true
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
            userAgentString = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
        }

        // Exposes onPaymentDone to the page as the JavaScript object WongoBridge. WebView calls
        // such methods on a background thread, so the work is moved into uiScope on the main
        // thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun onPaymentDone(paymentId: String) {
                uiScope.launch {
                    // The page's call alone does not count: the backend status for this
                    // rideEventId is fetched and must be "PAID".
                    val status = BackendApiClient.pollPaymentStatus(this@MainActivity, payment.rideEventId)
                    // A null poller here means this dialog's payment was already announced.
                    if (status?.status != "PAID" || activeQrDialog !== dialog || qrPollingJob == null) return@launch
                    // Cancelling and clearing the poller before announcing means a later PAID seen
                    // by the poller, or a second call from the page, finds nothing left to do.
                    qrPollingJob?.cancel()
                    qrPollingJob = null
                    showPaymentReceived(payment.amountInr, tvStatus)
                    refreshDriverSummary()
                    dismissQrDialogAfterDelay()
                }
            }
        }, "WongoBridge")

        webView.webViewClient = object : WebViewClient() {
            // http and https links stay in the WebView by returning false. Any other scheme is
            // handed to the system as an ACTION_VIEW intent.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url ?: return false
                val scheme = url.scheme?.lowercase(Locale.US) ?: return false
                if (scheme == "http" || scheme == "https") return false
                // If no app takes the link, the exception is swallowed and true is still returned,
                // so the WebView does not try to load a scheme it cannot show.
                return try {
                    startActivity(Intent(Intent.ACTION_VIEW, url))
                    true
                } catch (_: Throwable) {
                    true
                }
            }
        }

        // The web dialog confirms cash with a separate AlertDialog instead of an in-layout panel;
        // only the confirmed path disables the button.
        btnCash.setOnClickListener {
            val amountClean = String.format(Locale.US, "₹%.2f", payment.amountInr)
            // Cash and cancel tell the backend, then close the dialog and refetch the summary; the
            // amount field is cleared only for cash.
            AlertDialog.Builder(this)
                .setTitle(AppStrings.confirmCashTitle(this))
                .setMessage(AppStrings.confirmCashMsg(this, amountClean))
                .setNegativeButton(AppStrings.confirmNo(this), null)
                .setPositiveButton(AppStrings.confirmCashYes(this)) { _, _ ->
                    btnCash.isEnabled = false
                    settleRazorpayCashPayment(payment)
                }
                .show()
        }

        // Cancel also goes through an AlertDialog, and confirming disables the button so it cannot
        // fire twice.
        btnCancel.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle(AppStrings.confirmCancelTitle(this))
                .setMessage(AppStrings.confirmCancelMsg(this))
                .setNegativeButton(AppStrings.confirmNo(this), null)
                .setPositiveButton(AppStrings.confirmCancelYes(this)) { _, _ ->
                    btnCancel.isEnabled = false
                    cancelRazorpayPayment(payment)
                }
                .show()
        }

        // Besides stopping the poller and clearing activeQrDialog, this destroys the WebView so
        // the page and its bridge end with the dialog; a failure there is ignored.
        dialog.setOnDismissListener {
            qrPollingJob?.cancel()
            qrPollingJob = null
            try { webView.destroy() } catch (_: Throwable) {}
            activeQrDialog = null
        }

        // Uri.encode escapes the id, so characters such as & or spaces in it cannot break the
        // query string.
        val rzpUrl = "${AppConfig.getBackendBaseUrl(this)}/pay/checkout?rideEventId=" +
            Uri.encode(payment.rideEventId)
        webView.loadUrl(rzpUrl)

        activeQrDialog = dialog
        dialog.show()

        // The poller runs alongside the page bridge. Whichever sees PAID first clears
        // qrPollingJob, and the bridge skips its announcement when it finds that field null.
        startQrPolling(payment.rideEventId, payment.amountInr, tvStatus)
    }

    /**
     * Polls every two seconds, waiting before each request, for at most 150 tries: about five
     * minutes plus request time. A null or non-PAID status waits for the next try, and after the
     * last try the loop ends with the dialog still open.
     */
    private fun startQrPolling(rideEventId: String, amountInr: Double, tvStatus: TextView) {
        // Any earlier poller is cancelled, even for an offline payment, so a stale poll never
        // announces for a new dialog.
        qrPollingJob?.cancel()
        if (rideEventId.startsWith("OFFLINE_")) return
        qrPollingJob = uiScope.launch {
            repeat(150) {
                // Together with the cancellable delay, this check lets a cancel from a dismiss
                // stop the loop within one wait.
                if (!isActive) return@launch
                delay(2000)
                val status = BackendApiClient.pollPaymentStatus(this@MainActivity, rideEventId)
                if (status?.status == "PAID") {
                    // Cleared before announcing, so the checkout bridge, seeing null, knows this
                    // payment was already handled.
                    qrPollingJob = null
                    showPaymentReceived(amountInr, tvStatus)
                    refreshDriverSummary()
                    // The delayed close runs apart from this poller, which ends here.
                    dismissQrDialogAfterDelay()
                    return@launch
                }
            }
        }
    }

    /**
     * Works with no dialog open. Dismissing a showing dialog also runs its own dismiss listener,
     * and the field is nulled here as well for a dialog that was created but is not showing.
     */
    fun dismissQrDialog() {
        qrPollingJob?.cancel()
        qrPollingJob = null
        activeQrDialog?.takeIf { it.isShowing }?.dismiss()
        activeQrDialog = null
    }

    fun speakPaymentConfirmed(amountInr: Double) {
        // toInt drops the fraction, so 149.99 is spoken as "Rupees 149".
        val text = "Rupees ${amountInr.toInt()} received in Wongo Wallet"
        if (tts == null) {
            // The engine starts asynchronously. The first message is spoken from the init callback
            // with an Indian English locale once setup succeeds, and not at all if setup fails;
            // later calls reuse the engine directly.
            tts = TextToSpeech(applicationContext) { status ->
                if (status == TextToSpeech.SUCCESS) {
                    tts?.language = Locale("en", "IN")
                    tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "wongo_paid")
                }
            }
        } else {
            // QUEUE_FLUSH drops anything still being spoken, so the newest amount is heard at
            // once.
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "wongo_paid")
        }
    }

    // ── Custom Bottom Navigation & Filters ──────────────────────────────────

    private fun setTripFilter(filter: String) {
        // The chosen chip gets the accent background and dark text, and the other two get the
        // inactive pair. An unknown value leaves all three inactive while renderSummary treats it
        // as "ALL".
        currentTripFilter = filter
        val accentGreen = Color.parseColor("#10B981")
        val inactiveBg = Color.parseColor("#162035")
        val darkText = Color.parseColor("#031D14")
        val lightText = Color.parseColor("#CBD5E1")

        val filters = listOf(
            btnFilterAll to "ALL",
            btnFilterUpi to "UPI",
            btnFilterCash to "CASH"
        )

        filters.forEach { (button, f) ->
            if (f == filter) {
                button.backgroundTintList = ColorStateList.valueOf(accentGreen)
                button.setTextColor(darkText)
            } else {
                button.backgroundTintList = ColorStateList.valueOf(inactiveBg)
                button.setTextColor(lightText)
            }
        }

        // Redraws from the cached summary, so before the first fetch only the chip colours change.
        lastSummary?.let { renderSummary(it) }
    }

    private fun applyLanguage() {
        // Every fixed label is set from AppStrings in the current language. The summary is then
        // redrawn because its lifetime label, banner, status texts and empty-list text are
        // localized too.
        findViewById<TextView>(R.id.tvHeaderTitle).text = AppStrings.appTitle(this)
        tvHeaderSubtitle.text = AppStrings.activeShift(this, AppConfig.getDriverId(this))
        btnLogout.text = AppStrings.logout(this)
        tvShiftBadge.text = AppStrings.shiftOnline(this)

        navWallet.text = AppStrings.navWallet(this)
        navTrips.text = AppStrings.navTrips(this)
        navSettings.text = AppStrings.navSettings(this)

        findViewById<TextView>(R.id.tvTodayEarningsLabel).text = AppStrings.todaysEarnings(this)
        findViewById<Button>(R.id.btnRefreshSummary).text = AppStrings.refresh(this)

        findViewById<TextView>(R.id.tvMetricTripsLabel).text = AppStrings.labelPayments(this)
        findViewById<TextView>(R.id.tvMetricUpiLabel).text = AppStrings.labelUpi(this)
        findViewById<TextView>(R.id.tvMetricCashLabel).text = AppStrings.labelCash(this)

        findViewById<TextView>(R.id.tvCollectPaymentTitle).text = AppStrings.collectPaymentTitle(this)
        tilAmountInput.hint = AppStrings.enterAmountHint(this)
        btnGenerateQr.text = AppStrings.generateQrBtn(this)
        btnCollectCash.text = AppStrings.collectCashBtn(this)

        findViewById<TextView>(R.id.tvRecentTripsTitle).text = AppStrings.recentActivityTitle(this)
        findViewById<TextView>(R.id.tvViewAllTrips).text = AppStrings.viewAllTrips(this)

        findViewById<TextView>(R.id.tvTripsTabTitle).text = AppStrings.historyTitle(this)
        btnFilterAll.text = AppStrings.filterAll(this)
        btnFilterUpi.text = AppStrings.filterUpi(this)
        btnFilterCash.text = AppStrings.filterCash(this)

        findViewById<TextView>(R.id.tvLanguageTitle).text = AppStrings.languageTitle(this)
        switchTamil.text = AppStrings.tamilSwitchLabel(this)
        findViewById<TextView>(R.id.tvAccountInfoTitle).text = AppStrings.accountInfoTitle(this)

        lastSummary?.let { renderSummary(it) }
    }

    private fun selectTab(index: Int) {
        // Index 0, 1 and 2 show the wallet, trips and settings tabs; any other index hides all
        // three and mutes every nav button.
        tabWallet.visibility = if (index == 0) View.VISIBLE else View.GONE
        tabTrips.visibility = if (index == 1) View.VISIBLE else View.GONE
        tabSettings.visibility = if (index == 2) View.VISIBLE else View.GONE

        val accentGreen = Color.parseColor("#10B981")
        val mutedText = Color.parseColor("#94A3B8")

        val navButtons = listOf(navWallet, navTrips, navSettings)
        navButtons.forEachIndexed { i, btn ->
            val tint = if (i == index) accentGreen else mutedText
            btn.setTextColor(tint)
            btn.setIconTint(ColorStateList.valueOf(tint))
        }
    }

    // ── Driver Metrics Fetch & Population ──────────────────────────────────

    fun refreshDriverSummary() {
        // Does nothing once the session is gone, and a null response leaves the last drawn summary
        // on screen.
        if (!AppConfig.isLoggedIn(this)) return
        uiScope.launch {
            val summary = BackendApiClient.fetchDriverSummary(this@MainActivity)
            if (summary != null) {
                renderSummary(summary)
            }
        }
    }

    private fun formatLocalTime(isoStr: String): String {
        // Parses only the first 19 characters as UTC, so fractions and a zone suffix are ignored,
        // and formats in the device's default zone and locale. A time part of 14:05:09.123Z shows
        // as "02:05 PM" on a device set to UTC. If parsing fails, the five characters after "T",
        // such as "14:05", are shown as they are.
        return try {
            val inputFmt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
            inputFmt.timeZone = TimeZone.getTimeZone("UTC")
            // Parse only the first 19 characters (yyyy-MM-ddTHH:mm:ss)
            val dateStr = isoStr.take(19)
            val date = inputFmt.parse(dateStr) ?: return isoStr.substringAfter("T").take(5)
            
            val outputFmt = SimpleDateFormat("hh:mm a", Locale.getDefault()) // Standard 12-hour with AM/PM
            outputFmt.format(date)
        } catch (_: Throwable) {
            isoStr.substringAfter("T").take(5) // Fallback to raw substring
        }
    }

    fun renderSummary(summary: DriverSummaryResponse) {
        // The summary is cached first so filter and language changes can redraw it; then the
        // metrics, the banner and both trip lists are filled.
        lastSummary = summary

        // The main figure shows today's earnings with paise, while the UPI and cash tiles round to
        // whole rupees with %.0f.
        tvWalletBalance.text = String.format(Locale.US, "₹%.2f", summary.todayEarningsInr)
        tvTotalLifetime.text = String.format(Locale.US, "${AppStrings.lifetimeEarnings(this)}: ₹%.2f", summary.totalEarningsInr)
        tvTodayTripsCount.text = summary.todayTripCount.toString()
        tvTodayUpi.text = String.format(Locale.US, "₹%.0f", summary.todayUpiPaidInr)
        tvTodayCash.text = String.format(Locale.US, "₹%.0f", summary.cashInHandInr)

        // Action banner logic
        if (summary.cashInHandInr > 0.0) {
            llCashDepositBanner.setBackgroundResource(R.drawable.bg_badge_amber)
            tvCashDepositBanner.setTextColor(Color.parseColor("#FCD34D"))
            val amt = String.format(Locale.US, "₹%.0f", summary.cashInHandInr)
            tvCashDepositBanner.text = AppStrings.cashToDeposit(this, amt)
        } else {
            llCashDepositBanner.setBackgroundResource(R.drawable.bg_badge_green)
            tvCashDepositBanner.setTextColor(Color.parseColor("#34D399"))
            tvCashDepositBanner.text = AppStrings.cashSettled(this)
        }

        // Filter out cancelled rides entirely from the Recent and History lists
        val visibleTrips = summary.todayTrips.filter { it.status != "CANCELLED" }

        // Recent trips preview (top 3 visible)
        populateTripRows(llRecentPreviewContainer, visibleTrips.take(3))

        // History rows with filter (limit to 30)
        val filteredTrips = visibleTrips.filter {
            // "UPI" keeps PAID trips, "CASH" keeps logged and deposited cash, and anything else
            // keeps all; only the first 30 matches, in the order received, are shown.
            when (currentTripFilter) {
                "UPI"  -> it.status == "PAID"
                "CASH" -> it.status == "CASH_COLLECTED_LOGGED" || it.status == "CASH_DEPOSITED"
                else   -> true
            }
        }.take(30)
        populateTripRows(llTripsContainer, filteredTrips)
    }

    private fun populateTripRows(container: LinearLayout, trips: List<TripItem>) {
        // The list is rebuilt from scratch on each call. An empty list shows one grey "no trips"
        // line instead of rows.
        container.removeAllViews()
        if (trips.isEmpty()) {
            val emptyText = TextView(this).apply {
                text = AppStrings.noTrips(this@MainActivity)
                setTextColor(Color.parseColor("#64748B"))
                textSize = 13f
            }
            container.addView(emptyText)
            return
        }

        // Sizes are given in dp and converted to pixels: at density 2.75, the 12 dp padding is 33
        // px and the 36 dp icon is 99 px.
        val density = resources.displayMetrics.density
        val horizontalPad = (12 * density).toInt()
        val verticalPad = (11 * density).toInt()
        val marginBottom = (8 * density).toInt()
        val iconSize = (36 * density).toInt()

        for (trip in trips) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundResource(R.drawable.bg_wallet_pill)
                setPadding(horizontalPad, verticalPad, horizontalPad, verticalPad)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = marginBottom }
            }

            // ── Custom App Icon Badge ──────────────────────────────────────────
            val (iconLabel, iconBg) = when (trip.status) {
                "PAID"                   -> "QR" to "#10B981"  // emerald green
                "CASH_COLLECTED_LOGGED"  -> "CSH" to "#FBBF24" // yellow-amber
                "CASH_DEPOSITED"         -> "DEP" to "#34D399" // light green
                else                     -> "PND" to "#94A3B8" // slate
            }

            // The square badge's label and colour come from the status, and any unknown status is
            // shown as pending.
            val appIcon = TextView(this).apply {
                text = iconLabel
                setTextColor(Color.parseColor("#080C14")) // Dark background theme color
                textSize = 10f
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor(iconBg))
                layoutParams = LinearLayout.LayoutParams(iconSize, iconSize).apply {
                    marginEnd = (10 * density).toInt()
                }
            }

            // ── Trip Details Column (App Name + Time + Ref) ────────────────────
            val detailsCol = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // Zero width with weight 1 lets the details column take all the space left between
                // the badge and the amount.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }

            val appNameTv = TextView(this).apply {
                text = AppStrings.appTitle(this@MainActivity)
                setTextColor(Color.parseColor("#F8FAFC"))
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                maxLines = 1
            }

            val localTime = formatLocalTime(trip.createdAt)
            val statusDesc = when (trip.status) {
                "PAID"                   -> AppStrings.payUpiPaid(this)
                "CASH_COLLECTED_LOGGED"  -> AppStrings.payCash(this)
                "CASH_DEPOSITED"         -> AppStrings.payDeposited(this)
                "CANCELLED"              -> AppStrings.payCancelled(this)
                else                     -> AppStrings.payPending(this)
            }
            // Shows the payment id when there is one, otherwise the last 8 characters of the ride
            // event id; a shorter id is shown whole.
            val refText = trip.razorpayPaymentId ?: trip.rideEventId.takeLast(8)

            val timeRefTv = TextView(this).apply {
                text = "$localTime • $statusDesc • #$refText"
                setTextColor(Color.parseColor("#94A3B8"))
                textSize = 11f
                maxLines = 1
            }

            detailsCol.addView(appNameTv)
            detailsCol.addView(timeRefTv)

            // ── Amount Display Column ──────────────────────────────────────────
            val amtColor = when (trip.status) {
                "PAID"                   -> "#10B981"
                "CASH_COLLECTED_LOGGED"  -> "#FBBF24"
                "CASH_DEPOSITED"         -> "#10B981"
                else                     -> "#CBD5E1"
            }
            val amountTv = TextView(this).apply {
                // Rounded to whole rupees, so 149.5 shows as "+₹150".
                text = String.format(Locale.US, "+₹%.0f", trip.amountInr)
                setTextColor(Color.parseColor(amtColor))
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = (8 * density).toInt() }
            }

            row.addView(appIcon)
            row.addView(detailsCol)
            row.addView(amountTv)
            container.addView(row)
        }
    }

    override fun onResume() {
        super.onResume()
        // Refetches on every return to the screen, so the figures catch up after time in the
        // background. The login check means a cleared session sends no request.
        if (AppConfig.isLoggedIn(this)) refreshDriverSummary()
    }

    companion object {
        /**
         * The Cash button of the QR dialog: records "CASH" as the pending action and swaps the
         * action buttons for the confirm panel with the cash texts.
         */
        @JvmStatic
        fun handleClick(
            pendingAction: Ref.ObjectRef<String>,
            payment: PaymentCreateResponse,
            confirmTitle: TextView,
            activity: MainActivity,
            confirmMessage: TextView,
            confirmYes: Button,
            actionButtons: View,
            confirmPopup: View,
            view: View
        ) {
            // This is the same pendingAction box the dialog's confirm button reads, so setting it
            // here makes the next confirm settle cash.
            pendingAction.element = "CASH"
            val amountClean = String.format(Locale.US, "₹%.2f", payment.amountInr)
            confirmTitle.text = AppStrings.confirmCashTitle(activity)
            confirmMessage.text = AppStrings.confirmCashMsg(activity, amountClean)
            confirmYes.setBackgroundColor(Color.parseColor("#059669"))
            confirmYes.text = AppStrings.confirmCashYes(activity)
            actionButtons.visibility = View.GONE
            confirmPopup.visibility = View.VISIBLE
        }
    }

    override fun onDestroy() {
        // After super.onDestroy, the dialog is closed and its poller cancelled, and the speech
        // engine is stopped and released. Finally activityJob is cancelled, so no coroutine
        // touches the destroyed views.
        super.onDestroy()
        dismissQrDialog()
        tts?.stop()
        tts?.shutdown()
        activityJob.cancel()
    }
}
