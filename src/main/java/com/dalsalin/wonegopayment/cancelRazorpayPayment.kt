/*
 * Cancels the payment's pending ride event on the backend, then dismisses the QR dialog and
 * refreshes the driver summary.
 */
package com.dalsalin.wonegopayment

import androidx.lifecycle.lifecycleScope
import com.dalsalin.wonegopayment.network.BackendApiClient
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import kotlinx.coroutines.launch

fun MainActivity.cancelRazorpayPayment(payment: PaymentCreateResponse) {
    // The coroutine runs in lifecycleScope, so destroying the activity cancels any steps still
    // waiting.
    lifecycleScope.launch {
        BackendApiClient.cancelPendingPayment(this@cancelRazorpayPayment, payment.rideEventId)
        dismissQrDialog()
        refreshDriverSummary()
    }
}
