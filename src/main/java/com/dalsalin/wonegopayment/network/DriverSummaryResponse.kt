/*
 * Bundles a driver's daily and running totals as rupee Double amounts, plus today's trip list;
 * counts and amounts default to zero and the list to empty.
 */
package com.dalsalin.wonegopayment.network

data class DriverSummaryResponse(
    val ok: Boolean = false,
    val driver: DriverProfile? = null,
    val todayTripCount: Int = 0,
    val todayUpiPaidInr: Double = 0.0,
    val todayCashInr: Double = 0.0,
    val todayCashDepositedInr: Double = 0.0,
    val todayEarningsInr: Double = 0.0,
    val cashInHandInr: Double = 0.0,
    val totalUpiPaidInr: Double = 0.0,
    val totalCashDepositedInr: Double = 0.0,
    val totalEarningsInr: Double = 0.0,
    val todayTrips: List<TripItem> = emptyList()
)
