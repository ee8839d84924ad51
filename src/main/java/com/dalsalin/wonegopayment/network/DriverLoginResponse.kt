/*
 * Holds a driver login reply; every field defaults to false or null when omitted.
 */
package com.dalsalin.wonegopayment.network

data class DriverLoginResponse(
    val ok: Boolean = false,
    val token: String? = null,
    val driver: DriverProfile? = null,
    val summary: DriverSummaryResponse? = null,
    val error: String? = null
)
