// A stand-in for the driver backend that the app's BackendApiClient calls; not the real service.
// It keeps the drivers of drivers.csv, the tokens it hands out and the payments in memory, and
// computes every answer from them. Two calls of its own stand in for what no app makes: the payment
// provider's notice that a customer paid (/stub/provider/paid) and the office taking a driver's cash
// (/stub/office/deposit). QR payments are answered in one provider mode: upi_fallback, razorpay or
// razorpay_checkout. Started by the tests in-process, or by main (see README).
package stubs

import com.dalsalin.wonegopayment.network.DriverLoginResponse
import com.dalsalin.wonegopayment.network.DriverProfile
import com.dalsalin.wonegopayment.network.DriverSummaryResponse
import com.dalsalin.wonegopayment.network.PaymentCreateResponse
import com.dalsalin.wonegopayment.network.TripItem
import com.google.gson.Gson
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.imageio.ImageIO

class DriverBackend(port: Int = 0, private val provider: String = "upi_fallback", driversFile: File = File("stubs/drivers.csv")) {
    private class Payment(
        val id: String, val driverId: String, val amountInr: Double, val provider: String,
        var status: String, val qrId: String? = null, var providerPaymentId: String? = null,
        val createdAt: Instant = Instant.now(),
    )

    private val drivers = driversFile.readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line -> line.split(",").map { it.trim() } }
        .associate { (id, password, name, vehicle) -> id to Pair(password, DriverProfile(id, name, vehicle)) }
    private val tokens = mutableMapOf<String, String>()
    private val payments = mutableListOf<Payment>()
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): DriverBackend = apply {
        server.createContext("/") { ex -> ex.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val method = ex.requestMethod
        val path = ex.requestURI.path
        val query = ex.requestURI.query.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val body = if (method == "POST") ex.requestBody.reader().use { gson.fromJson(it, Map::class.java) } else null
        when {
            path == "/pay/checkout" -> checkoutPage(query["rideEventId"].orEmpty())
                ?.let { send(ex, 200, "text/html; charset=utf-8", it.toByteArray()) } ?: json(ex, 404 to fail("No such payment"))
            path.startsWith("/qr/") -> qrPng(path.removePrefix("/qr/").removeSuffix(".png"))
                ?.let { send(ex, 200, "image/png", it) } ?: json(ex, 404 to fail("No such QR"))
            method == "POST" && path == "/api/driver/login" -> json(ex, login(body))
            method == "POST" && path == "/stub/provider/paid" -> json(ex, providerPaid(query["rideEventId"].orEmpty()))
            method == "POST" && path == "/stub/office/deposit" -> json(ex, officeDeposit(query["driverId"].orEmpty()))
            else -> {
                val driverId = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                    ?.let { synchronized(this) { tokens[it] } }
                json(ex, if (driverId == null) 401 to fail("Not signed in") else api(method, path, driverId, body))
            }
        }
    }

    @Synchronized
    private fun login(body: Map<*, *>?): Pair<Int, Any> {
        val (password, profile) = drivers[body?.get("driverId")] ?: (null to null)
        if (profile == null || password != body?.get("password")) {
            return 401 to DriverLoginResponse(ok = false, error = "Invalid Driver ID or password")
        }
        val token = UUID.randomUUID().toString()
        tokens[token] = profile.driverId
        return 200 to DriverLoginResponse(ok = true, token = token, driver = profile, summary = summary(profile.driverId))
    }

    @Synchronized
    private fun api(method: String, path: String, driverId: String, body: Map<*, *>?): Pair<Int, Any> {
        if (method == "GET" && path == "/api/driver/summary") return 200 to summary(driverId)
        if (method == "POST" && path == "/api/payments") return create(driverId, body)
        val m = Regex("/api/payments/([^/]+)(/cash-collected|/cancel)?").matchEntire(path)
            ?: return 404 to fail("No such payment")
        val p = payments.find { it.id == m.groupValues[1] && it.driverId == driverId }
            ?: return 404 to fail("No such payment")
        val action = m.groupValues[2]
        if (method != (if (action.isEmpty()) "GET" else "POST")) return 405 to fail("Method not allowed")
        if (action.isNotEmpty()) {
            if (p.status != PENDING) return 409 to fail("Payment is ${p.status}")
            p.status = if (action == "/cancel") CANCELLED else LOGGED
        }
        return 200 to response(p)
    }

    private fun create(driverId: String, body: Map<*, *>?): Pair<Int, Any> {
        val amount = (body?.get("amountInr") as? Number)?.toDouble()
        val mode = body?.get("mode")
        if (amount == null || amount < 1.0 || amount > 50000.0 || (mode != "QR" && mode != "CASH")) {
            return 400 to fail("Amount must be ₹1 to ₹50,000 and mode QR or CASH")
        }
        val id = String.format(Locale.US, "RIDE%06d", payments.size + 1)
        val p = if (mode == "CASH") Payment(id, driverId, amount, "cash", LOGGED)
            else Payment(id, driverId, amount, provider, PENDING, qrId = if (provider == "upi_fallback") null else "qr_$id")
        payments += p
        return 200 to response(p)
    }

    private fun response(p: Payment) = PaymentCreateResponse(
        ok = true, rideEventId = p.id, status = p.status, amountInr = p.amountInr, provider = p.provider, qrId = p.qrId,
        qrImageUrl = if (p.provider == "razorpay") "$baseUrl/qr/${p.qrId}.png" else null,
        upiString = if (p.provider == "upi_fallback") upiString(p) else null,
    )

    private fun upiString(p: Payment) = String.format(
        Locale.US, "upi://pay?pa=wongo.stub@upi&pn=Wongo%%20Wallet&am=%.2f&cu=INR&tr=%s", p.amountInr, p.id)

    private fun summary(driverId: String): DriverSummaryResponse {
        val today = LocalDate.now(ZONE)
        val mine = payments.filter { it.driverId == driverId }
        val todays = mine.filter { it.createdAt.atZone(ZONE).toLocalDate() == today }
        fun List<Payment>.sum(vararg statuses: String) = filter { it.status in statuses }.sumOf { it.amountInr }
        return DriverSummaryResponse(
            ok = true,
            driver = drivers[driverId]?.second,
            todayTripCount = todays.count { it.status in listOf(PAID, LOGGED, DEPOSITED) },
            todayUpiPaidInr = todays.sum(PAID),
            todayCashInr = todays.sum(LOGGED, DEPOSITED),
            todayCashDepositedInr = todays.sum(DEPOSITED),
            todayEarningsInr = todays.sum(PAID, LOGGED, DEPOSITED),
            cashInHandInr = mine.sum(LOGGED),
            totalUpiPaidInr = mine.sum(PAID),
            totalCashDepositedInr = mine.sum(DEPOSITED),
            totalEarningsInr = mine.sum(PAID, LOGGED, DEPOSITED),
            todayTrips = todays.reversed().map { trip(it) },
        )
    }

    private fun trip(p: Payment) = TripItem(p.id, p.status, p.amountInr, UTC_TIME.format(p.createdAt), p.providerPaymentId)

    /** The payment provider's notice that the customer paid: the only way a payment becomes PAID. */
    @Synchronized
    private fun providerPaid(rideEventId: String): Pair<Int, Any> {
        val p = payments.find { it.id == rideEventId } ?: return 404 to fail("No such payment")
        if (p.status != PENDING) return 409 to fail("Payment is ${p.status}")
        p.status = PAID
        p.providerPaymentId = p.qrId?.let { "pay_${p.id}" }
        return 200 to trip(p)
    }

    /** The office takes all the cash a driver holds. */
    @Synchronized
    private fun officeDeposit(driverId: String): Pair<Int, Any> {
        val held = payments.filter { it.driverId == driverId && it.status == LOGGED }
        held.forEach { it.status = DEPOSITED }
        return 200 to mapOf("ok" to true, "depositedInr" to held.sumOf { it.amountInr })
    }

    private fun checkoutPage(rideEventId: String): String? {
        val p = synchronized(this) { payments.find { it.id == rideEventId && it.qrId != null } } ?: return null
        return """<!doctype html><html><body>
            |<h3>Wongo Wallet</h3><p>${String.format(Locale.US, "Pay ₹%.2f", p.amountInr)} (${p.id})</p>
            |<button onclick="pay()">Pay with UPI</button>
            |<script>function pay(){fetch('/stub/provider/paid?rideEventId=${p.id}',{method:'POST'})
            |.then(r=>r.json()).then(t=>{if(window.WongoBridge)WongoBridge.onPaymentDone(t.razorpayPaymentId||'')})}</script>
            |</body></html>""".trimMargin()
    }

    private fun qrPng(qrId: String): ByteArray? {
        val p = synchronized(this) { payments.find { it.qrId == qrId } } ?: return null
        val m = QRCodeWriter().encode(upiString(p), BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m.get(x, y)) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    private fun fail(error: String) = mapOf("ok" to false, "error" to error)

    private fun json(ex: HttpExchange, reply: Pair<Int, Any>) =
        send(ex, reply.first, "application/json; charset=utf-8", gson.toJson(reply.second).toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val PENDING = "PENDING_PAYMENT"
        const val PAID = "PAID"
        const val LOGGED = "CASH_COLLECTED_LOGGED"
        const val DEPOSITED = "CASH_DEPOSITED"
        const val CANCELLED = "CANCELLED"
        private val ZONE = ZoneId.systemDefault()
        private val UTC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC)
    }
}

/** Serves on the given port (default 8080) in the given provider mode (default upi_fallback). */
fun main(args: Array<String>) {
    val backend = DriverBackend(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1) ?: "upi_fallback").start()
    println("Driver backend stand-in at ${backend.baseUrl}")
}
