/*
 * Marks cash as collected for the ride event on the backend, then clears the amount field, closes
 * the QR dialog and reloads the summary.
 */
package com.dalsalin.wonegopayment

import androidx.lifecycle.lifecycleScope
import com.dalsalin.wonegopayment.network.BackendApiClient
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import kotlinx.coroutines.launch

fun MainActivity.settleCashPayment(payment: PaymentCreateResponse) {
    lifecycleScope.launch {
        // The result is not checked before the later steps run.
        BackendApiClient.markCashCollected(this@settleCashPayment, payment.rideEventId)
        etManualAmount.setText("")
        dismissQrDialog()
        refreshDriverSummary()
    }
}
