/*
 * Logs a cash amount as a manual payment on the backend. On success it clears the amount field and
 * reloads the driver summary.
 */
package com.dalsalin.wonegopayment

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dalsalin.wonegopayment.network.BackendApiClient
import kotlinx.coroutines.launch

fun MainActivity.collectCashPayment(amount: Double, amtStr: String) {
    lifecycleScope.launch {
        try {
            val res = BackendApiClient.createManualPayment(this@collectCashPayment, amount, "CASH")
            // A null response and one with ok false both get the same retry message.
            if (res != null && res.ok) {
                etManualAmount.setText("")
                Toast.makeText(this@collectCashPayment, "Cash $amtStr logged to Wongo Wallet", Toast.LENGTH_SHORT).show()
                refreshDriverSummary()
            } else {
                Toast.makeText(this@collectCashPayment, "Could not reach server. Try again.", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // Runs even if the request throws, so both buttons are enabled again in every outcome.
            btnGenerateQr.isEnabled = true
            btnCollectCash.isEnabled = true
        }
    }
}
