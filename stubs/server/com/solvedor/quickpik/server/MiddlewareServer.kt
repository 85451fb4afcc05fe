// Stand-in for the middleware server, which commands the vending machines and can't be had here.
// A small HTTP server on 127.0.0.1 with in-memory state that answers every endpoint of
// MiddlewareService from what the requests carry. Its own state (machines, cash put into a
// machine, coupons and balance given, a user blocked, an outage in front of it) is set by whoever
// starts it.
package com.solvedor.quickpik.server

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.InetAddress
import java.util.UUID
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class MiddlewareServer : Dispatcher() {

    class Account(val code: String) {
        /** No wallet until money has moved. */
        var amount = 0
        var currency = "EUR"
        val coupons = mutableListOf<Map<String, Any?>>()
        var firstName: String? = null
        var lastName: String? = null
        var email = ""
        var blocked = false
        val history = mutableListOf<Map<String, Any?>>()
        /** The machine where a cash top-up was asked for, until the cash is collected. */
        var cashMachine: String? = null
    }

    private val gson = Gson()
    private val http = MockWebServer()

    /** Short code -> long ID, for every code issued. */
    val codes = mutableMapOf<String, String>()
    /** Codes whose holder was verified: by an operator, or through the e-mail link. */
    val validated = mutableSetOf<String>()
    /** Accounts exist once a user has done something: a top-up, a coupon, a sign-up. */
    val accounts = mutableMapOf<String, Account>()
    val machines = mutableSetOf<String>()
    /** Cash put into a machine, in hundredths, not yet collected. */
    val cashInMachine = mutableMapOf<String, Int>()
    /** Machines that have started dispensing: their session can't be dismissed. */
    val dispensing = mutableSetOf<String>()
    /** Open treat sessions: machine -> code. */
    val sessions = mutableMapOf<String, String>()
    /** The last verification hash mailed to each e-mail address. */
    val mailedHashes = mutableMapOf<String, String>()
    private val hashes = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, String>()
    /** Off when the server can't issue new codes. */
    var issuing = true
    /** While set, what stands between the app and the server (a gateway, the network) answers every request with this. */
    var outage: MockResponse? = null
    /** The paths of the requests that reached the server, in order. */
    val received = mutableListOf<String>()

    val url: String get() = http.url("/").toString()

    fun start(): MiddlewareServer {
        http.dispatcher = this
        http.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    @Synchronized
    fun reset() {
        listOf(codes, accounts, cashInMachine, sessions, mailedHashes, hashes, tokens).forEach { it.clear() }
        machines.clear()
        validated.clear()
        dispensing.clear()
        received.clear()
        issuing = true
        outage = null
    }

    @Synchronized
    fun account(code: String) = accounts.getOrPut(code) { Account(code) }

    /** A coupon given to a user; expiresAt in seconds since the epoch. */
    @Synchronized
    fun giveCoupon(code: String, type: String, amount: Float? = null, discount: Int? = null, expiresAt: Long? = null) {
        account(code).coupons.add(
            mapOf("type" to type, "amount" to amount, "discount" to discount, "expires_at" to expiresAt, "status" to "unused")
        )
    }

    /** A purchase that a machine reports for a user; amounts in hundredths. */
    @Synchronized
    fun recordPurchase(code: String, product: String?, price: Int, paid: Int, discountPrice: Int, type: String = "CASHLESS") {
        val account = account(code)
        account.amount -= paid
        val now = System.currentTimeMillis() / 1000
        account.history.add(
            mapOf(
                "amount_change" to -paid, "currency" to account.currency, "reason" to "purchase", "timestamp" to now,
                "transaction" to mapOf(
                    "id" to account.history.size + 1, "product" to product, "price" to price, "paid" to paid,
                    "discount_price" to discountPrice, "discount_percentage" to if (price > 0) discountPrice * 100 / price else 0,
                    "currency" to account.currency, "status" to "success", "timezone_offset" to 0,
                    "transaction_type" to type, "vend_datetime" to now, "coupons_used" to emptyList<Any>()
                )
            )
        )
    }

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        outage?.let { return it }
        val path = request.requestUrl!!.encodedPath()
        received.add(path)
        val body = request.body.readUtf8().let { if (it.isBlank()) JsonObject() else gson.fromJson(it, JsonObject::class.java) }
        val code = body.get("code")?.asString
        val segments = path.trim('/').split('/')
        return when {
            path == "/rest" -> generate(body.get("longId")?.asString)
            path == "/rest/validate" -> ok(mapOf("validated" to (code in validated)))
            segments.size == 3 && segments[2] == "device" -> device(segments[1], code, body.get("cash_collect")?.asBoolean == true)
            segments.size == 3 && segments[2] == "session-dismiss" -> dismiss(segments[1], code)
            path == "/rest/money-transfer" -> if (code in codes) respond(200, mapOf("result" to (accounts[code]?.history ?: emptyList<Any>())))
                else error(400, "unknown code")
            path == "/rest/collect-cash" -> collectCash(code)
            path == "/rest/register" -> register(code, body.get("email")?.asString)
            path == "/rest/login" -> login(code, body.get("email")?.asString)
            path == "/rest/authorize" -> authorize(request.requestUrl!!.queryParameter("hash"))
            path == "/rest/profile" && request.method == "DELETE" ->
                request.requestUrl!!.queryParameter("code")?.let { accounts.remove(it) }
                    ?.let { ok(mapOf("status" to "deleted")) } ?: error(404, "user not found")
            path == "/rest/profile" -> profile(request.getHeader("Authorization"), code, body)
            else -> error(404, "not found")
        }
    }

    private fun generate(longId: String?): MockResponse {
        if (longId.isNullOrBlank() || !issuing) return error(500, "code not generated")
        val code = codes.entries.firstOrNull { it.value == longId }?.key
            ?: UUID.randomUUID().toString().replace("-", "").take(6).uppercase().also { codes[it] = longId }
        return ok(mapOf("code" to code))
    }

    private fun device(machine: String, code: String?, cashCollect: Boolean): MockResponse {
        if (code == null || !codes.containsKey(code)) return ok(mapOf("allowed" to false, "error" to "User not validated!"))
        if (machine !in machines) return ok(mapOf("allowed" to false, "error" to "Device not approved for client!"))
        val account = accounts[code]
        if (account?.blocked == true) return error(403, "user blocked")
        if (cashCollect) {
            account(code).cashMachine = machine
            return ok(mapOf("allowed" to true, "cash_collect" to true))
        }
        val now = System.currentTimeMillis() / 1000
        val coupons = account?.coupons.orEmpty()
            .filter { it["status"] == "unused" && ((it["expires_at"] as Long?) ?: Long.MAX_VALUE) >= now }
        if (account == null || (account.amount <= 0 && coupons.isEmpty())) {
            return error(400, "user does not have coupons and money in wallet")
        }
        sessions[machine] = code
        val discount = coupons.firstOrNull { it["type"] == "percentage" }?.get("discount") as Int?
        return ok(mapOf("allowed" to true, "discount" to discount, "credit" to account.amount / 100f, "currency" to account.currency))
    }

    private fun dismiss(machine: String, code: String?): MockResponse {
        if (sessions[machine] != code) return error(404, "no session")
        if (machine in dispensing) return ok(mapOf("status" to "purchase_in_progress"))
        sessions.remove(machine)
        return ok(mapOf("status" to "dismissed"))
    }

    private fun collectCash(code: String?): MockResponse {
        val account = code?.let { accounts[it] }
        val machine = account?.cashMachine ?: return error(400, "no cash collect started")
        val cash = cashInMachine.remove(machine) ?: 0
        account.cashMachine = null
        account.amount += cash
        account.history.add(
            mapOf("amount_change" to cash, "currency" to account.currency, "reason" to "cash collected",
                "timestamp" to System.currentTimeMillis() / 1000, "transaction" to null)
        )
        return ok(mapOf("status" to "collected", "wallet" to wallet(account)))
    }

    private fun register(code: String?, email: String?): MockResponse {
        if (code == null || !codes.containsKey(code)) return respond(400, mapOf("code" to 400, "error" to "unknown code"))
        if (email == null || !email.contains('@')) return respond(400, mapOf("code" to 400, "error" to "invalid email"))
        if (accounts.values.any { it.email == email && it.code != code }) {
            return respond(400, mapOf("code" to 400, "error" to "email already registered"))
        }
        account(code).email = email
        return mail(email, code)
    }

    private fun login(code: String?, email: String?): MockResponse {
        if (code == null || !codes.containsKey(code)) return error(400, "unknown code")
        val account = accounts.values.firstOrNull { email != null && it.email == email } ?: return error(404, "user not found")
        return mail(email!!, account.code)
    }

    private fun mail(email: String, code: String): MockResponse {
        val hash = UUID.randomUUID().toString()
        hashes[hash] = code
        mailedHashes[email] = hash
        return ok(mapOf("status" to "sent"))
    }

    private fun authorize(hash: String?): MockResponse {
        val code = hashes.remove(hash) ?: return error(400, "invalid hash")
        val token = UUID.randomUUID().toString()
        tokens[token] = code
        validated.add(code)
        return ok(mapOf("token" to token))
    }

    private fun profile(authorization: String?, code: String?, body: JsonObject): MockResponse {
        if (authorization != null) {
            val owner = tokens[authorization.removePrefix("Token ")] ?: return error(401, "unauthorized")
            val account = accounts[owner] ?: return error(404, "user not found")
            return ok(profile(account))
        }
        val account = code?.let { accounts[it] } ?: return error(400, "no action made to create user till now")
        if (body.has("first_name") || body.has("last_name")) {
            account.firstName = body.get("first_name")?.asString
            account.lastName = body.get("last_name")?.asString
        }
        return ok(profile(account))
    }

    private fun profile(account: Account) = mapOf(
        "wallets" to if (account.amount == 0 && account.history.isEmpty()) emptyList() else listOf(wallet(account)),
        "coupons" to account.coupons,
        "first_name" to account.firstName, "last_name" to account.lastName, "email" to account.email
    )

    private fun wallet(account: Account) = mapOf("amount" to account.amount, "currency" to account.currency)

    private fun ok(result: Any) = respond(200, mapOf("code" to 200, "result" to result))

    private fun error(status: Int, message: String) = respond(status, mapOf("code" to status, "result" to mapOf("error" to message)))

    private fun respond(status: Int, body: Any) =
        MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(gson.toJson(body))
}
