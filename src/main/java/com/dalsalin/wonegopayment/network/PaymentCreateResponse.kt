/*
 * Describes a created ride payment; by default status is PENDING_PAYMENT, provider is
 * upi_fallback, and the QR and UPI fields are null.
 */
package com.dalsalin.wonegopayment.network

data class PaymentCreateResponse(
    val ok: Boolean = false,
    val rideEventId: String = "",
    val status: String = "PENDING_PAYMENT",
    val amountInr: Double = 0.0,
    val provider: String = "upi_fallback",
    val qrId: String? = null,
    val qrImageUrl: String? = null,
    val upiString: String? = null
)
