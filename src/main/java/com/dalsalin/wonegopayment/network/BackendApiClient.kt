/*
 * Each endpoint is a suspend function that fills in the method, path and optional JSON body, then
 * hands them to one generic call. The caller's declared return type fixes the response class.
 * Every request opens a fresh HttpURLConnection, so the only thing linking requests to a session
 * is the token read from AppConfig on each call.
 */
package com.dalsalin.wonegopayment.network

import android.content.Context
import android.net.Uri
import com.dalsalin.wonegopayment.config.AppConfig
import com.google.gson.Gson
import com.google.gson.JsonParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The driver API at AppConfig.getBackendBaseUrl: JSON over HTTP, with the saved token as a bearer
 * token. Every call runs on Dispatchers.IO and returns null when the server can't be reached; a
 * refused request still parses, with ok false and the server's error text.
 */
object BackendApiClient {
    private val gson = Gson()

    suspend fun loginDriver(ctx: Context, driverName: String, driverId: String, password: String): DriverLoginResponse? =
        call(ctx, "POST", "/api/driver/login",
            mapOf("driverName" to driverName, "driverId" to driverId, "password" to password))

    suspend fun fetchDriverSummary(ctx: Context): DriverSummaryResponse? =
        call(ctx, "GET", "/api/driver/summary")

    /** mode is "QR" or "CASH". */
    suspend fun createManualPayment(ctx: Context, amountInr: Double, mode: String): PaymentCreateResponse? =
        call(ctx, "POST", "/api/payments", mapOf("amountInr" to amountInr, "mode" to mode))

    /**
     * Uri.encode escapes the id, so a slash or space in it stays inside one path segment.
     */
    suspend fun pollPaymentStatus(ctx: Context, rideEventId: String): PaymentCreateResponse? =
        call(ctx, "GET", "/api/payments/${Uri.encode(rideEventId)}")

    suspend fun markCashCollected(ctx: Context, rideEventId: String): PaymentCreateResponse? =
        call(ctx, "POST", "/api/payments/${Uri.encode(rideEventId)}/cash-collected")

    suspend fun cancelPendingPayment(ctx: Context, rideEventId: String): PaymentCreateResponse? =
        call(ctx, "POST", "/api/payments/${Uri.encode(rideEventId)}/cancel")

    /**
     * The function must be inline for T to be reified; T::class.java below is what tells Gson
     * which response class to build.
     */
    private suspend inline fun <reified T> call(ctx: Context, method: String, path: String, body: Any? = null): T? =
        withContext(Dispatchers.IO) {
            try {
                val conn = URL(AppConfig.getBackendBaseUrl(ctx) + path).openConnection() as HttpURLConnection
                conn.requestMethod = method
                conn.connectTimeout = 10_000
                conn.readTimeout = 15_000
                conn.setRequestProperty("Accept", "application/json")
                // When no token is saved, as during sign-in, the request goes out without an
                // Authorization header.
                AppConfig.getDriverToken(ctx)?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(gson.toJson(body).toByteArray()) }
                }
                // A status of 400 or above reads errorStream, so a refusal such as a 401 at
                // sign-in still yields a body to parse. When that stream is null, the call returns
                // null.
                val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
                stream?.bufferedReader()?.use { gson.fromJson(it, T::class.java) }
            } catch (_: IOException) {
                // Timeouts and refused connections are IOExceptions, so they end here as null;
                // exceptions of other types are not caught.
                null
            } catch (_: JsonParseException) {
                // A body that is not valid JSON for T also gives null instead of throwing.
                null
            }
        }
}
