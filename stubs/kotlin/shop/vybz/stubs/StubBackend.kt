/** Stands in for the marketplace API (CustomerApi, api/...) and the Supabase auth service (SupabaseAuthApi, auth/v1/...). */
@file:Suppress("UNCHECKED_CAST")

package shop.vybz.stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * A small working HTTP server answering every call of CustomerApi and SupabaseAuthApi from
 * in-memory state loaded from stub-seed.json. The payment gateway behind generate-checkout answers
 * unpaid: only test code (src/test: Payments.kt) settles a transaction.
 */
class StubBackend(port: Int = 0) {
    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
    val url = "http://127.0.0.1:${server.address.port}/"
    internal var st = newStore()
        private set

    /** When true, sign-up returns no session and leaves the email unconfirmed, so password sign-in is refused. */
    @Volatile var confirmEmailRequired = false

    /** Path prefix (e.g. "api/products") -> status code answered instead, for error-path tests. */
    val failing: MutableMap<String, Int> = ConcurrentHashMap()

    /** Path prefix -> milliseconds that the next answer on it waits before it is sent, for tests of late answers. */
    val slowNext: MutableMap<String, Long> = ConcurrentHashMap()

    private val log = mutableListOf<String>()
    private val emails = mutableListOf<Pair<String, String>>()

    init {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        server.start()
    }

    private fun newStore() = Store(norm(json.fromJson(javaClass.getResource("/stub-seed.json")!!.readText())) as J, url)

    // ── Controls for tests ─────────────────────────────────────────────────

    /** Reloads the seed state and clears tokens, switches, failures and records. */
    @Synchronized fun reset() {
        st = newStore()
        confirmEmailRequired = false
        failing.clear()
        slowNext.clear()
        log.clear()
        emails.clear()
    }

    /** Every access token issued so far now gets 401; refresh tokens still work. */
    @Synchronized fun expireAccessTokens() = st.access.clear()

    /** Every refresh token issued so far is refused. */
    @Synchronized fun revokeRefreshTokens() = st.refresh.clear()

    /** Moves a rider job on (accepted, picked_up, delivered, cancelled); a job that is over answers location pushes 409. */
    @Synchronized fun setDeliveryJobStatus(jobId: Long, status: String) = st.setJobStatus(jobId, status)

    /** A user's transactions, oldest first (transaction_id, status, amount, lines, ...). */
    @Synchronized fun transactions(email: String): List<Map<String, Any?>> =
        st.rows("transactions").filter { it.l("user_id") == st.user(email)?.l("id") }.map { it.toMap() }

    /** Recorded analytics calls: the body sent plus kind (view, click, event, attach) and user_id. */
    val analyticsEvents: List<Map<String, Any?>> @Synchronized get() = st.rows("analytics").map { it.toMap() }

    /** Registered push tokens: token -> the email of its user. */
    val pushTokens: Map<String, String>
        @Synchronized get() = st.rows("push_tokens").associate { it.s("token")!! to st.userById(it.l("user_id"))!!.s("email")!! }

    /** Recorded location pushes: job_id, lat, lng, at. */
    val locationPushes: List<Map<String, Any?>> @Synchronized get() = st.rows("location_pushes").map { it.toMap() }

    /** The cart lines last synced by a user (product_id, quantity, variant_id, portion, price_option). */
    @Synchronized fun syncedCart(email: String): List<Map<String, Any?>> =
        st.rows("carts").firstOrNull { it.l("user_id") == st.user(email)?.l("id") }?.list("items").orEmpty()

    /** Emails the auth stand-in would have sent: (kind: signup, recover or resend type, address). */
    val sentEmails: List<Pair<String, String>> @Synchronized get() = emails.toList()

    /** Every request answered, as "METHOD /path?query". */
    val requestLog: List<String> @Synchronized get() = log.toList()

    fun stop() = server.stop(0)

    // ── HTTP ───────────────────────────────────────────────────────────────

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.trim('/')
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        val text = ex.requestBody.readBytes().decodeToString()
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        var wait: Long? = null
        val (code, out) = try {
            synchronized(this) {
                log += "${ex.requestMethod} /$path" + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
                wait = slowNext.keys.firstOrNull { path.startsWith(it) }?.let { slowNext.remove(it) }
                failing.entries.firstOrNull { path.startsWith(it.key) }?.let { fail(it.value, "The stub was told to fail this call.") }
                val body = (if (text.isBlank()) mutableMapOf<String, Any?>() else norm(json.fromJson(text)) as? J)
                    ?: fail(400, "Expected a JSON object.")
                200 to Call(ex.requestMethod, path.split('/'), query, body, token).route()
            }
        } catch (e: Http) {
            e.code to e.body
        } catch (e: Exception) {
            400 to mapOf("error" to "Bad request: ${e.message ?: e}")
        }
        wait?.let { Thread.sleep(it) }
        val bytes = if (out is ByteArray) out else json.toJson(out ?: emptyMap<String, Any?>()).toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/pdf" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private inner class Call(
        val method: String, val seg: List<String>, val q: Map<String, String>, val body: J, val token: String?,
    ) {
        fun at(m: String, pattern: String): Boolean {
            val p = pattern.split('/')
            return m == method && p.size == seg.size && p.indices.all { p[it] == "*" || p[it] == seg[it] }
        }

        fun id(i: Int) = seg[i].toLongOrNull() ?: fail(404, "Not found.")
        val signedIn: J? get() = token?.let { st.access[it] }?.let { st.userById(it) }
        val me: J get() = signedIn ?: throw Http(401, mapOf("error" to "unauthorized", "message" to "Sign in again."))

        fun route(): Any? = when {
            seg[0] == "auth" -> auth()
            // ── identity
            at("POST", "api/auth/accept-terms") -> me.also { if (it["terms_accepted_at"] == null) it["terms_accepted_at"] = now() }
                .let { mapOf("message" to "Terms accepted.", "user" to st.profile(it)) }
            at("GET", "api/auth/profile") -> st.profile(me)
            at("PUT", "api/auth/profile") -> st.updateProfile(me, body)
            // ── delivery
            at("GET", "api/delivery/zone") -> st.zone()
            at("POST", "api/delivery/quote") -> st.quote(body)
            at("GET", "api/customer/delivery-jobs/active") -> st.activeJobs(me)
            at("POST", "api/customer/delivery-jobs/*/location") -> st.pushLocation(id(3), body, me)
            // ── discovery and catalogue
            at("GET", "api/products/avenues") -> mapOf("avenues" to st.avenues())
            at("GET", "api/products/categories") -> mapOf("categories" to st.categories())
            at("GET", "api/products/brands") -> mapOf("brands" to st.brands())
            at("GET", "api/products/audience-facets") -> st.facets()
            at("GET", "api/products/lanes") -> mapOf("lanes" to st.lanes(q["avenue"]))
            at("GET", "api/products") -> mapOf("products" to st.products(q))
            at("GET", "api/products/*") -> st.product(id(2))
            at("GET", "api/vendor/featured") -> mapOf("vendors" to st.featured(q))
            at("GET", "api/vendor/search") -> mapOf("vendors" to st.vendorSearch(q))
            at("GET", "api/vendor/*") -> st.vendorProfile(id(2))
            at("POST", "api/vendor/fulfillment-info") -> st.fulfillment(body.longs("vendor_ids"))
            // ── analytics (signed in or not)
            at("POST", "api/analytics/view") -> st.track("view", body, signedIn)
            at("POST", "api/analytics/click") -> st.track("click", body, signedIn)
            at("POST", "api/analytics/event") -> st.track("event", body, signedIn)
            at("POST", "api/analytics/session/attach") -> st.track("attach", body, signedIn)
            // ── payments
            at("POST", "api/payment/generate-checkout") -> st.checkout(me, body)
            at("GET", "api/payment/transaction-status/*") -> st.transactionStatus(seg[3], me)
            // ── reviews
            at("GET", "api/reviews/product/*") -> st.reviews(id(3), q)
            at("POST", "api/reviews/product/*") -> st.createReview(id(3), body, me)
            at("PUT", "api/reviews/*") -> st.updateReview(id(2), body, me)
            at("DELETE", "api/reviews/*") -> st.deleteReview(id(2), me).let { mapOf("status" to "deleted") }
            // ── favourites and saved items
            at("GET", "api/customer/favorite-stores") -> st.favorites(me)
            at("POST", "api/customer/favorite-stores") ->
                st.addFavorite(body.l("vendor_id") ?: fail(422, "vendor_id is required."), me)
            at("DELETE", "api/customer/favorite-stores/*") -> st.deleteFavorite(id(3), me).let { mapOf("status" to "removed") }
            at("GET", "api/customer/saved-items") -> st.savedLists(me)
            at("POST", "api/customer/saved-items") -> st.addSaved(body, me)
            at("DELETE", "api/customer/saved-items/*") -> st.deleteSaved(id(3), me).let { mapOf("status" to "removed") }
            at("POST", "api/customer/saved-items/*/move") -> st.moveSaved(id(3), me)
            // ── addresses, cart, subscriptions, support
            at("GET", "api/auth/addresses") -> st.addresses(me)
            at("POST", "api/auth/addresses") -> st.createAddress(body, me)
            at("PUT", "api/auth/addresses/*") -> st.updateAddress(id(3), body, me)
            at("DELETE", "api/auth/addresses/*") -> st.deleteAddress(id(3), me).let { mapOf("status" to "deleted") }
            at("PUT", "api/customer/cart") -> st.syncCart(body, me)
            at("GET", "api/customer/subscriptions") -> mapOf("subscriptions" to st.subscriptions(me))
            at("PATCH", "api/customer/subscriptions/*") -> st.updateSubscription(id(3), body, me)
            at("GET", "api/customer/support/tickets") -> st.tickets(me)
            at("POST", "api/customer/support/tickets") -> st.createTicket(body, me)
            at("POST", "api/customer/support/tickets/*/replies") -> st.replyTicket(id(4), body, me)
            // ── orders
            at("GET", "api/customer/orders") -> st.orders(me)
            at("GET", "api/customer/pending-payments") -> st.pendingPayments(me)
            at("GET", "api/customer/orders/*/receipt") -> st.receipt(seg[3], me)
            at("POST", "api/customer/sales/*/cancel-request") -> st.requestCancellation(id(3), body, me)
            // ── push tokens
            at("POST", "api/customer/push-token") -> st.registerPush(body, me)
            at("DELETE", "api/customer/push-token") -> st.clearPush(body, me)
            else -> fail(404, "Not found.")
        }

        /** The Supabase auth stand-in: its errors carry error + error_description. */
        private fun auth(): Any? {
            fun refuse(code: Int, error: String, description: String): Nothing =
                throw Http(code, mapOf("error" to error, "error_description" to description))
            val email = body.s("email")?.trim().orEmpty()
            return when {
                at("POST", "auth/v1/signup") -> {
                    if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) {
                        refuse(400, "validation_failed", "Unable to validate email address: invalid format")
                    }
                    val password = body.s("password").orEmpty()
                    if (password.length < 6) refuse(422, "weak_password", "Password should be at least 6 characters.")
                    if (st.user(email) != null) refuse(422, "user_already_exists", "User already registered")
                    val meta = body["data"] as? J ?: mutableMapOf()
                    val u = st.createUser(email, password, meta.s("name").orEmpty(), meta.s("role") ?: "customer", !confirmEmailRequired, false)
                    if (confirmEmailRequired) emails += "signup" to email
                    if (confirmEmailRequired) mapOf("user" to st.authUser(u)) else st.tokens(u)
                }
                at("POST", "auth/v1/token") -> when (q["grant_type"]) {
                    "password" -> {
                        val u = st.user(email)?.takeIf { it["password"] == body.s("password") }
                            ?: refuse(400, "invalid_credentials", "Invalid login credentials")
                        if (u["email_confirmed_at"] == null) refuse(400, "email_not_confirmed", "Email not confirmed")
                        st.tokens(u)
                    }
                    "refresh_token" -> {
                        val (uid, _) = st.refresh.remove(body.s("refresh_token"))
                            ?: refuse(400, "invalid_grant", "Invalid Refresh Token: Refresh Token Not Found")
                        st.tokens(st.userById(uid)!!)
                    }
                    "id_token" -> {
                        // Any non-blank id token is a stand-in Google account: the token itself when it
                        // is an email, else <token>@google.test; made on first use as an active customer.
                        val idToken = body.s("id_token")?.trim().orEmpty()
                            .ifEmpty { refuse(400, "invalid_request", "id_token is required") }
                        val address =
                            if ('@' in idToken) idToken else idToken.filter { it.isLetterOrDigit() }.take(24).lowercase() + "@google.test"
                        st.tokens(st.user(address) ?: st.createUser(address, "", "Google User", "customer", true, true))
                    }
                    else -> refuse(400, "unsupported_grant_type", "Unsupported grant type")
                }
                at("POST", "auth/v1/recover") -> { emails += "recover" to email; emptyMap<String, Any?>() }
                at("POST", "auth/v1/resend") -> { emails += body.s("type").orEmpty() to email; emptyMap<String, Any?>() }
                at("POST", "auth/v1/logout") -> {
                    st.access.remove(token) ?: refuse(401, "bad_jwt", "Invalid token")
                    st.refresh.values.removeAll { it.second == token }
                    emptyMap<String, Any?>()
                }
                else -> fail(404, "Not found.")
            }
        }
    }

    companion object {
        @Volatile private var instance: StubBackend? = null

        /** The one stub of this JVM, started on first use; sets System property vybz.backend.url to its URL. */
        @JvmStatic @Synchronized fun shared(): StubBackend = instance ?: StubBackend().also {
            instance = it
            System.setProperty("vybz.backend.url", it.url)
        }

        /** Runs the stub on its own (optional port argument) and prints its URL. */
        @JvmStatic fun main(args: Array<String>) {
            val stub = StubBackend(args.firstOrNull()?.toInt() ?: 0)
            println(stub.url)
        }

        /** JSON numbers arrive as doubles: whole ones become Long; maps and lists become mutable. */
        fun norm(x: Any?): Any? = when (x) {
            is Map<*, *> -> x.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to norm(it.value) }
            is List<*> -> x.mapTo(ArrayList()) { norm(it) }
            is Double -> if (x % 1.0 == 0.0 && abs(x) < 1e15) x.toLong() else x
            else -> x
        }
    }
}
private fun Map<String, Any?>.longs(k: String): List<Long> = (this[k] as? List<Number>).orEmpty().map { it.toLong() }
