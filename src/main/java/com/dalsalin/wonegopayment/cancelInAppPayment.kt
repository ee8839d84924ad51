/*
 * Cancels the pending ride event on the backend, then closes the QR dialog and reloads the driver
 * summary.
 */
package com.dalsalin.wonegopayment

import androidx.lifecycle.lifecycleScope
import com.dalsalin.wonegopayment.network.BackendApiClient
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import kotlinx.coroutines.launch

fun MainActivity.cancelInAppPayment(payment: PaymentCreateResponse) {
    lifecycleScope.launch {
        // The result is not checked, so only a thrown exception stops the dialog from closing and
        // the summary from reloading.
        BackendApiClient.cancelPendingPayment(this@cancelInAppPayment, payment.rideEventId)
        dismissQrDialog()
        refreshDriverSummary()
    }
}
