/*
 * Records cash collected for the payment's ride event, then clears the manual amount, closes the
 * QR dialog and refreshes the driver summary.
 */
package com.dalsalin.wonegopayment

import androidx.lifecycle.lifecycleScope
import com.dalsalin.wonegopayment.network.BackendApiClient
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import kotlinx.coroutines.launch

fun MainActivity.settleRazorpayCashPayment(payment: PaymentCreateResponse) {
    // The coroutine is cancelled with lifecycleScope if the activity is destroyed first.
    lifecycleScope.launch {
        BackendApiClient.markCashCollected(this@settleRazorpayCashPayment, payment.rideEventId)
        etManualAmount.setText("")
        dismissQrDialog()
        refreshDriverSummary()
    }
}
