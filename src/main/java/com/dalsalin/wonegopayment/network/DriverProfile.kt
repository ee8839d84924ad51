/*
 * Identifies a driver and vehicle; each field defaults to an empty string.
 */
package com.dalsalin.wonegopayment.network

data class DriverProfile(
    val driverId: String = "",
    val driverName: String = "",
    val vehicleNumber: String = ""
)
