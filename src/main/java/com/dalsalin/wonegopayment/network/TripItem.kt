package com.dalsalin.wonegopayment.network

/**
 * One of today's payments in the summary. createdAt is UTC "yyyy-MM-dd'T'HH:mm:ss"; the provider's
 * payment id stays null until the provider has one.
 */
data class TripItem(
    val rideEventId: String = "",
    val status: String = "PENDING_PAYMENT",
    val amountInr: Double = 0.0,
    val createdAt: String = "",
    val razorpayPaymentId: String? = null
)
