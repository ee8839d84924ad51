/*
 * Shows a green payment-received banner with the whole-rupee amount, clears the manual amount
 * field and speaks the confirmation.
 */
package com.dalsalin.wonegopayment

import android.graphics.Color
import android.widget.TextView
import com.dalsalin.wonegopayment.config.AppStrings
import java.util.Locale

internal fun MainActivity.showPaymentReceived(amountInr: Double, tvStatus: TextView) {
    // For example, 249.6 becomes "₹250".
    val amtStr = String.format(Locale.US, "₹%.0f", amountInr)
    tvStatus.text = AppStrings.paymentReceivedBanner(this, amtStr)
    tvStatus.setTextColor(Color.parseColor("#16A34A"))
    etManualAmount.setText("")
    speakPaymentConfirmed(amountInr)
}
