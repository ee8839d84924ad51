/*
 * Fetches the driver summary, renders it and confirms with a toast, then restores the refresh
 * button in every case.
 */
package com.dalsalin.wonegopayment

import android.widget.Button
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.dalsalin.wonegopayment.config.AppStrings
import com.dalsalin.wonegopayment.network.BackendApiClient
import kotlinx.coroutines.launch

fun MainActivity.refreshWalletSummary(btnRefresh: Button) {
    lifecycleScope.launch {
        try {
            val summary = BackendApiClient.fetchDriverSummary(this@refreshWalletSummary)
            // A null summary shows no toast and leaves the current display unchanged.
            if (summary != null) {
                renderSummary(summary)
                Toast.makeText(this@refreshWalletSummary, "Wallet updated", Toast.LENGTH_SHORT).show()
            }
        } finally {
            // The finally block resets the button's enabled state and label even when the fetch
            // throws.
            btnRefresh.isEnabled = true
            btnRefresh.text = AppStrings.refresh(this@refreshWalletSummary)
        }
    }
}
