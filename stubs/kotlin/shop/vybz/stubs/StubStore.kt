/** Stands in for the marketplace server's database, business rules and payment gateway: state in memory, from stub-seed.json. */
@file:Suppress("UNCHECKED_CAST")

package shop.vybz.stubs

import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

typealias J = MutableMap<String, Any?>

/** An HTTP answer other than 200, carrying its JSON body. */
class Http(val code: Int, val body: Any?) : Exception(body.toString())

/** Refuses a call with the error body that the app's ErrorMessages reads. */
fun fail(code: Int, msg: String): Nothing = throw Http(code, mapOf("error" to msg))

fun Map<String, Any?>.s(k: String): String? = this[k]?.toString()
fun Map<String, Any?>.l(k: String): Long? =
    (this[k] as? Number)?.toLong() ?: (this[k] as? String)?.toLongOrNull()
fun Map<String, Any?>.d(k: String): Double? = (this[k] as? Number)?.toDouble()
fun Map<String, Any?>.b(k: String): Boolean = this[k] == true || this[k] == "true"
fun Map<String, Any?>.slice(vararg k: String): J = k.associateWithTo(LinkedHashMap()) { this[it] }
fun Map<String, Any?>.list(k: String): List<J> = (this[k] as? List<J>).orEmpty()

private val ADDRESS_FIELDS = listOf("label", "full_name", "phone", "email", "address", "city", "country", "lat", "lng")

fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** The marketplace's state: one list of rows (maps) per table, from the seed, plus what calls add. */
class Store(seed: J, private val base: String) {
    private val tables = HashMap<String, MutableList<J>>()
    private val zone = seed["zone"] as J
    private val platform = seed["platform"] as J
    private var next = 1000L
    /** Rider job statuses after which a job is over. */
    private val over = listOf("delivered", "cancelled", "failed")
    /** Access token -> user id; refresh token -> (user id, the access token issued with it). */
    val access = HashMap<String, Long>()
    val refresh = HashMap<String, Pair<Long, String>>()

    init {
        seed.forEach { (k, v) -> if (v is List<*>) tables[k] = seed.list(k).toMutableList() }
        // Seed orders (their history) are replayed through checkout and settled by the tests: the payment
        // stand-in answers unpaid.
    }

    fun rows(name: String): MutableList<J> = tables.getOrPut(name) { mutableListOf() }
    fun newId() = next++
    internal fun find(name: String, id: Long?) = rows(name).firstOrNull { it.l("id") == id }
    private fun mine(name: String, u: J) = rows(name).filter { it.l("user_id") == u.l("id") }
    private fun owned(name: String, id: Long, u: J) =
        mine(name, u).firstOrNull { it.l("id") == id } ?: fail(404, "Not found.")
    private fun add(name: String, u: J, row: Map<String, Any?>): J =
        (mapOf("id" to newId(), "user_id" to u.l("id"), "created_at" to now()) + row).toMutableMap().also { rows(name) += it }

    fun user(email: String) = rows("users").firstOrNull { it.s("email").equals(email.trim(), true) }
    fun userById(id: Long?) = find("users", id)

    // ── Auth stand-in ──────────────────────────────────────────────────────

    /** Issues a fresh token pair for [u] in the shape of a Supabase session. */
    fun tokens(u: J): J {
        // Both tokens are opaque random strings, unlike Supabase, whose access token is a signed
        // JWT. Expiry is reported as one hour, but nothing here ends a token on time; only the
        // test controls clear them.
        val at = "at-" + UUID.randomUUID()
        val rt = "rt-" + UUID.randomUUID()
        access[at] = u.l("id")!!
        refresh[rt] = u.l("id")!! to at
        val exp = Instant.now().epochSecond + 3600
        return linkedMapOf("access_token" to at, "token_type" to "bearer", "expires_in" to 3600L, "expires_at" to exp,
            "refresh_token" to rt, "user" to authUser(u))
    }

    // The user carries only id and email, unlike a Supabase user object. Its id is built from the
    // row id rather than drawn at random, so row 1000 gives an id ending in 000000001000.
    fun authUser(u: J): J = linkedMapOf("id" to "00000000-0000-4000-8000-%012d".format(u.l("id")), "email" to u["email"])

    fun profile(u: J): J = u.slice("id", "email", "name", "role", "status", "terms_accepted_at", "whatsapp_number", "created_at")

    fun createUser(email: String, password: String, name: String, role: String, confirmed: Boolean, terms: Boolean): J {
        val t = now()
        return linkedMapOf<String, Any?>("id" to newId(), "email" to email.trim(), "password" to password, "name" to name,
            "role" to role, "status" to "active", "terms_accepted_at" to t.takeIf { terms },
            "email_confirmed_at" to t.takeIf { confirmed }, "created_at" to t).also { rows("users") += it }
    }

    fun updateProfile(u: J, body: J): J {
        body.s("name")?.trim()?.let { if (it.isEmpty()) fail(422, "Please enter your name.") else u["name"] = it }
        body.s("whatsapp_number")?.trim()?.let {
            if (it.isNotEmpty() && !it.matches(Regex("\\+?[0-9 ]{7,18}"))) {
                fail(422, "Please enter a valid WhatsApp number.")
            }
            u["whatsapp_number"] = it.ifEmpty { null }
        }
        return profile(u)
    }

    // ── Catalogue ──────────────────────────────────────────────────────────

    private fun subtree(id: String): Set<String> =
        setOf(id) + rows("categories").filter { it["parent_id"] == id }.flatMap { subtree(it.s("id")!!) }
    private fun active() = rows("products").filter { it["status"] == "active" }
    private fun vendorOf(p: Map<String, Any?>) = find("vendors", p.l("vendor_id")) ?: fail(404, "Store not found.")
    private fun whatsapp(v: J) = v["whatsapp_number"].takeIf { v.b("whatsapp_number_public") }
    private fun <T> List<T>.page(q: Map<String, String>): List<T> =
        drop(q["offset"]?.toIntOrNull() ?: 0).let { l -> q["limit"]?.toIntOrNull()?.let { l.take(it) } ?: l }

    fun categories() = rows("categories").map { c ->
        c + ("product_count" to active().count { it["category"] in subtree(c.s("id")!!) })
    }
    fun brands() = active().mapNotNull { it.s("brand") }.distinct().sorted()
    fun facets() = mapOf("age_groups" to "age_group", "genders" to "gender", "season_events" to "season_event")
        .mapValues { (_, k) -> active().mapNotNull { it.s(k) }.distinct().sorted() }

    fun productOut(p: J): J {
        val v = vendorOf(p)
        val rs = rows("reviews").filter { it.l("product_id") == p.l("id") }
        return (p + mapOf("vendor_business_name" to v["business_name"], "vendor_window_shopper" to v.b("window_shopper_mode"),
            "vendor_whatsapp" to whatsapp(v), "reviews_count" to rs.size, "avg_rating" to avg(rs))).toMutableMap()
    }

    private fun avg(rs: List<J>) =
        if (rs.isEmpty()) 0.0 else Math.round(rs.sumOf { it.l("rating")!! } * 10.0 / rs.size) / 10.0

    /** The product listing: every filter the app sends, featured first, then limit/offset. */
    fun products(q: Map<String, String>): List<J> {
        val cat = q["category"]?.let(::subtree)
        val ex = q["exclude_category"]?.let(::subtree)
        val text = q["q"]?.trim()?.lowercase()
        return rows("products").filter { p ->
            val v = vendorOf(p)
            p["status"] == (q["status"] ?: "active") && (cat == null || p["category"] in cat) &&
                (ex == null || p["category"] !in ex) &&
                (q["vendor_id"] == null || p.l("vendor_id") == q["vendor_id"]!!.toLongOrNull()) &&
                (q["avenue"] == null || v["avenue"] == q["avenue"]) &&
                (q["imported"] == null || p.b("imported") == (q["imported"] == "true")) &&
                listOf("brand", "age_group", "gender", "season_event").all { k -> q[k] == null || p.s(k).equals(q[k], true) } &&
                (text.isNullOrEmpty() || listOf(p["name"], p["description"], p["brand"], v["business_name"])
                    .any { it?.toString()?.lowercase()?.contains(text) == true })
        }.sortedByDescending { it.b("featured") }.page(q).map(::productOut)
    }

    fun product(id: Long) = productOut(find("products", id) ?: fail(404, "Product not found."))

    // ── Stores ─────────────────────────────────────────────────────────────

    fun avenues() = rows("avenues").map { a ->
        a.slice("id", "name") + ("vendor_count" to rows("vendors").count { it["avenue"] == a["id"] })
    }
    fun lanes(avenue: String?) = rows("lanes").filter { avenue == null || it["avenue"] == avenue }
        .map { l -> l.slice("id", "name") + ("vendor_count" to rows("vendors").count { it["lane"] == l["id"] }) }

    private fun summary(v: J) = v.slice("id", "business_name", "banner_image_url", "avenue", "lane", "vendor_type") +
        ("product_count" to active().count { it.l("vendor_id") == v.l("id") })

    fun featured(q: Map<String, String>) = rows("vendors").filter { it.b("featured") }.page(q).map(::summary)
    fun vendorSearch(q: Map<String, String>) = rows("vendors").filter { v ->
        (q["q"].isNullOrBlank() || v.s("business_name")!!.contains(q["q"]!!.trim(), true)) &&
            (q["avenue"] == null || v["avenue"] == q["avenue"])
    }.page(q).map(::summary)

    fun vendorProfile(id: Long): J {
        val v = find("vendors", id) ?: fail(404, "Store not found.")
        return (v + ("whatsapp_number" to whatsapp(v))).toMutableMap()
    }

    fun fulfillment(ids: List<Long>) = ids.mapNotNull { find("vendors", it) }.associate {
        it.s("id")!! to it.slice("offers_pickup", "offers_delivery", "delivery_fee", "delivery_mode", "has_pin", "window_shopper_mode")
    }

    // ── Reviews ────────────────────────────────────────────────────────────

    fun reviews(pid: Long, q: Map<String, String>): J {
        find("products", pid) ?: fail(404, "Product not found.")
        val all = rows("reviews").filter { it.l("product_id") == pid }.sortedByDescending { it.l("id") }
        val off = q["offset"]?.toIntOrNull() ?: 0
        val lim = q["limit"]?.toIntOrNull() ?: 10
        return linkedMapOf("reviews" to all.drop(off).take(lim), "summary" to mapOf("avg_rating" to avg(all), "count" to all.size),
            "has_more" to (off + lim < all.size))
    }

    private fun checkRating(body: J) {
        if (body.l("rating") !in 1L..5L) fail(422, "Please choose a rating from 1 to 5.")
    }

    fun createReview(pid: Long, body: J, u: J): J {
        find("products", pid) ?: fail(404, "Product not found.")
        checkRating(body)
        if (rows("reviews").any { it.l("product_id") == pid && it.l("customer_id") == u.l("id") }) {
            fail(409, "You have already reviewed this product.")
        }
        val t = now()
        return linkedMapOf<String, Any?>("id" to newId(), "product_id" to pid, "customer_id" to u.l("id"),
            "customer_name" to u["name"], "created_at" to t, "updated_at" to t)
            .also { it += body.slice("rating", "title", "content"); rows("reviews") += it }
    }

    private fun ownReview(id: Long, u: J): J {
        val r = find("reviews", id) ?: fail(404, "Review not found.")
        return if (r.l("customer_id") == u.l("id")) r else fail(403, "You can only change your own review.")
    }

    fun updateReview(id: Long, body: J, u: J): J {
        checkRating(body)
        return ownReview(id, u).apply { putAll(body.slice("rating", "title", "content")); put("updated_at", now()) }
    }

    fun deleteReview(id: Long, u: J) { rows("reviews").remove(ownReview(id, u)) }

    // ── Favourite stores, saved items ──────────────────────────────────────

    private fun favOut(f: J) = f + ("vendor" to find("vendors", f.l("vendor_id"))
        ?.slice("id", "business_name", "banner_image_url", "avenue", "lane", "vendor_type"))
    fun favorites(u: J) = mine("favorites", u).map(::favOut)
    fun addFavorite(vendorId: Long, u: J): Map<String, Any?> {
        find("vendors", vendorId) ?: fail(404, "Store not found.")
        return favOut(mine("favorites", u).firstOrNull { it.l("vendor_id") == vendorId }
            ?: add("favorites", u, mapOf("vendor_id" to vendorId)))
    }
    fun deleteFavorite(vendorId: Long, u: J) {
        if (!rows("favorites").removeAll { it.l("user_id") == u.l("id") && it.l("vendor_id") == vendorId }) {
            fail(404, "Not a favourite store.")
        }
    }

    private fun productSummary(id: Long?) = find("products", id)?.slice("id", "name", "price", "image_url", "status")
    private fun savedOut(s: J) = s + ("product" to productSummary(s.l("product_id")))
    fun savedLists(u: J) = listOf("wishlist", "save_for_later")
        .associateWith { t -> mine("saved_items", u).filter { it["list_type"] == t }.map(::savedOut) }
    private fun twin(u: J, s: Map<String, Any?>, list: Any?) = mine("saved_items", u)
        .firstOrNull { it["list_type"] == list && it.l("product_id") == s.l("product_id") && it["option_key"] == s["option_key"] }

    fun addSaved(body: J, u: J): Map<String, Any?> {
        val pid = body.l("product_id")
        find("products", pid) ?: fail(404, "Product not found.")
        if (body["list_type"] !in listOf("wishlist", "save_for_later")) fail(422, "Unknown list.")
        return savedOut(twin(u, body, body["list_type"]) ?: add("saved_items", u, body.slice("product_id", "list_type", "option_key")))
    }

    fun deleteSaved(id: Long, u: J) { rows("saved_items").remove(owned("saved_items", id, u)) }

    /** Moves an item to the other list; a copy already there absorbs it. */
    fun moveSaved(id: Long, u: J): J {
        val s = owned("saved_items", id, u)
        val to = if (s["list_type"] == "wishlist") "save_for_later" else "wishlist"
        val twin = twin(u, s, to)
        if (twin != null) rows("saved_items").remove(s) else s["list_type"] = to
        return linkedMapOf("id" to (twin ?: s)["id"], "list_type" to to)
    }

    // ── Addresses, subscriptions, tickets, cart ────────────────────────────

    fun addresses(u: J) = mine("addresses", u).sortedByDescending { it.b("is_default") }

    private fun saveAddress(a: J, body: J, u: J, new: Boolean): J {
        val merged = a + body.filterKeys { it in ADDRESS_FIELDS }
        listOf("full_name" to "name", "address" to "address", "city" to "city", "country" to "country")
            .firstOrNull { merged.s(it.first).isNullOrBlank() }?.let { fail(422, "Please fill in the ${it.second}.") }
        a.putAll(merged)
        if (new) rows("addresses") += a
        if (body.b("is_default") || mine("addresses", u).none { it.b("is_default") }) {
            mine("addresses", u).forEach { it["is_default"] = it === a }
        }
        return a
    }

    fun createAddress(body: J, u: J) =
        saveAddress(linkedMapOf("id" to newId(), "user_id" to u.l("id"), "is_default" to false), body, u, true)

    fun updateAddress(id: Long, body: J, u: J) = saveAddress(owned("addresses", id, u), body, u, false)

    fun deleteAddress(id: Long, u: J) {
        val a = owned("addresses", id, u)
        rows("addresses").remove(a)
        if (a.b("is_default")) mine("addresses", u).firstOrNull()?.set("is_default", true)
    }

    private fun remindAt(days: Long) = Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString()
    private fun subOut(s: J) = s + ("product" to productSummary(s.l("product_id")))
    fun subscriptions(u: J) = mine("subscriptions", u).map(::subOut)

    fun updateSubscription(id: Long, body: J, u: J): Map<String, Any?> {
        val s = owned("subscriptions", id, u)
        body.s("status")?.let { st ->
            if (st !in listOf("active", "paused", "cancelled")) fail(422, "Unknown subscription status.")
            if (st == "active" && s["status"] != "active") s["next_remind_at"] = remindAt(s.l("frequency_days")!!)
            s["status"] = st
        }
        return subOut(s)
    }

    fun tickets(u: J) = mine("tickets", u).sortedByDescending { it.s("updated_at") }

    fun createTicket(body: J, u: J): J {
        if (body.s("subject").isNullOrBlank() || body.s("body").isNullOrBlank()) {
            fail(422, "Please add a subject and a message.")
        }
        val t = add("tickets", u, mapOf("subject" to body.s("subject")!!.trim(), "status" to "open", "updated_at" to now()))
        add("ticket_replies", u, mapOf("ticket_id" to t["id"], "body" to body.s("body")!!.trim()))
        return t
    }

    fun replyTicket(id: Long, body: J, u: J): J {
        val t = owned("tickets", id, u)
        if (body.s("body").isNullOrBlank()) fail(422, "Please write a reply.")
        t["updated_at"] = now()
        return add("ticket_replies", u, mapOf("ticket_id" to id, "body" to body.s("body")!!.trim()))
    }

    fun syncCart(body: J, u: J): Map<String, Any?> {
        val items = body.list("items")
            .filter { find("products", it.l("product_id")) != null && (it.l("quantity") ?: 0) > 0 }
        rows("carts").removeAll { it.l("user_id") == u.l("id") }
        add("carts", u, mapOf("items" to items))
        return mapOf("count" to items.size)
    }

    // ── Delivery zone and quote ────────────────────────────────────────────

    fun zone() = mapOf("zone" to zone)

    /** Ray casting over the zone's [lat, lng] vertices, lng as x. */
    private fun inZone(lat: Double?, lng: Double?): Boolean {
        if (lat == null || lng == null) return false
        val v = (zone["polygon"] as List<List<Number>>).map { it[0].toDouble() to it[1].toDouble() }
        var inside = false
        v.indices.forEach { i ->
            val (yi, xi) = v[i]; val (yj, xj) = v[(i + v.size - 1) % v.size]
            if ((yi > lat) != (yj > lat) && lng < (xj - xi) * (lat - yi) / (yj - yi) + xi) inside = !inside
        }
        return inside
    }

    private fun platformDelivery(v: J) = v.b("offers_delivery") && v["delivery_mode"] == "platform"
    private fun canDeliver(v: J) = v.b("offers_delivery") && (v["delivery_mode"] != "platform" || v.b("has_pin"))

    fun quote(body: J): J {
        val ids = (body["vendor_ids"] as? List<Number>).orEmpty()
        ids.forEach { id ->
            val v = find("vendors", id.toLong()) ?: fail(404, "Store not found.")
            if (!platformDelivery(v) || !v.b("has_pin")) fail(422, "${v["business_name"]} doesn't offer Vybz delivery.")
        }
        if (!inZone(body.d("lat"), body.d("lng"))) fail(422, "That drop-off point is outside the Vybz delivery zone.")
        val units = (body.l("item_count") ?: 0L).coerceAtLeast(0L)
        return linkedMapOf("fee" to units * platform.l("fee_per_item")!!, "item_count" to units,
            "service_charge" to platform.l("service_charge"))
    }

    // ── Checkout, payment stand-in, orders ────────────────────────────────

    private fun salePrice(p: J, base: Long): Long {
        val ends = p.s("sale_ends_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        val sale = p.l("sale_price")
        return if (sale != null && sale > 0 && ends?.isAfter(Instant.now()) == true) minOf(base, sale) else base
    }

    /** Prices one checkout item from the catalogue, refusing what can't be bought. */
    private fun priceLine(item: J): J {
        val p = find("products", item.l("product_id"))?.takeIf { it["status"] == "active" }
            ?: fail(422, "An item in your cart is no longer available.")
        val name = p.s("name")
        if (vendorOf(p).b("window_shopper_mode")) fail(422, "$name is for display only.")
        val qty = item.l("quantity") ?: 0L
        if (qty < 1) fail(422, "Quantity must be at least 1.")
        val variant = item.l("variant_id")?.let { vid ->
            p.list("variants").firstOrNull { it.l("id") == vid } ?: fail(422, "That option of $name is no longer available.")
        }
        val stock = (variant ?: p).l("stock_count") ?: 0L
        if (qty > stock) fail(422, if (stock <= 0) "$name is out of stock." else "Only $stock of $name left in stock.")
        val unit = when {
            item["portion"] == "half" -> p.l("half_price") ?: fail(422, "$name has no half portion.")
            item["price_option"] == "alternate" -> p.list("alternate_prices").firstOrNull { it["label"] == item["alternate_label"] }
                ?.let { salePrice(p, it.l("price") ?: p.l("price")!!) }
                ?: fail(422, "That price option of $name is no longer offered.")
            else -> salePrice(p, variant?.l("price") ?: p.l("price")!!)
        }
        val tax = if (p.b("zero_rated") || p.b("tax_included")) 0L else Math.round(unit * qty * 0.14)
        return linkedMapOf("product_id" to p["id"], "product_name" to name, "vendor_id" to p["vendor_id"], "quantity" to qty,
            "unit_price" to unit, "subtotal" to unit * qty, "tax_amount" to tax, "delivery_fee" to 0L, "service_charge" to 0L,
            "variant_id" to variant?.get("id"), "option_values" to variant?.get("option_values"),
            "portion" to (item["portion"] ?: "whole"), "zero_rated" to p.b("zero_rated"))
    }

    /** generate-checkout: validates and prices the basket, then opens a pending transaction at the gateway stand-in. */
    fun checkout(u: J, body: J): J {
        val lines = body.list("items").map(::priceLine).ifEmpty { fail(422, "Your cart is empty.") }
        val ship = body["shipping"] as? J ?: fail(422, "Please fill in your delivery details.")
        val fulfil = body["fulfillment"] as? J ?: mutableMapOf()
        var serviceCharged = false
        lines.groupBy { it.l("vendor_id") }.forEach { (vid, group) ->
            val v = find("vendors", vid)!!
            val how = fulfil.s(vid.toString()) ?: fail(422, "Choose pickup or delivery for ${v["business_name"]}.")
            when {
                how == "pickup" && v.b("offers_pickup") -> {}
                how == "delivery" && canDeliver(v) && platformDelivery(v) -> {
                    if (!inZone(ship.d("lat"), ship.d("lng"))) fail(422, "Your pin is outside the Vybz delivery zone.")
                    group.forEach { it["delivery_fee"] = it.l("quantity")!! * platform.l("fee_per_item")!! }
                    if (!serviceCharged) group[0]["service_charge"] = platform.l("service_charge")
                    serviceCharged = true
                }
                how == "delivery" && canDeliver(v) -> group[0]["delivery_fee"] = v.l("delivery_fee")
                else -> fail(422, "${v["business_name"]} doesn't offer $how.")
            }
            group.forEach { it["fulfillment_method"] = how; it["platform"] = how == "delivery" && platformDelivery(v) }
        }
        lines.forEach { it["total"] = listOf("subtotal", "tax_amount", "delivery_fee", "service_charge").sumOf { k -> it.l(k)!! } }
        val tx = "VYBZ-" + newId()
        rows("transactions") += linkedMapOf("transaction_id" to tx, "user_id" to u.l("id"), "status" to "pending",
            "amount" to lines.sumOf { it.l("total")!! }, "created_at" to now(), "lines" to lines,
            "shipping" to ship.slice("full_name", "address", "city", "country", "phone", "email"),
            "share_live_location" to body.b("share_live_location"))
        return linkedMapOf("checkout_url" to "${base}pay/$tx", "transaction_id" to tx)
    }

    internal fun tx(txid: String) = rows("transactions").firstOrNull { it["transaction_id"] == txid }
    private fun ownTx(txid: String, u: J) =
        tx(txid)?.takeIf { it.l("user_id") == u.l("id") } ?: fail(404, "Transaction not found.")

    fun transactionStatus(txid: String, u: J) =
        ownTx(txid, u).slice("transaction_id", "status", "amount", "mmg_result_message", "created_at")
    fun pendingPayments(u: J) = mine("transactions", u).filter { it["status"] == "pending" }
        .map { it.slice("transaction_id", "amount", "status", "created_at") }

    /** The payment outcome, set by test code only: completed makes the orders, takes stock, dispatches platform riders. */
    fun orders(u: J) = mine("sales", u).sortedByDescending { it.l("id") }

    fun requestCancellation(saleId: Long, body: J, u: J): J {
        val sale = owned("sales", saleId, u)
        if (body.s("reason").isNullOrBlank()) fail(422, "Please tell the store why you want to cancel.")
        if (sale["cancellation_request"] != null) fail(409, "A cancellation request is already open for this order.")
        if (sale["delivery_status"] != "pending") fail(409, "This order can no longer be cancelled.")
        sale["cancellation_request"] =
            linkedMapOf("id" to newId(), "status" to "open", "reason" to body.s("reason")!!.trim(), "created_at" to now())
        return linkedMapOf("status" to "pending", "message" to "Cancellation requested.")
    }

    /** The receipt of a completed transaction as a one-page PDF. */
    fun receipt(txid: String, u: J): ByteArray {
        val t = ownTx(txid, u)
        if (t["status"] != "completed") fail(409, "The receipt is ready once payment completes.")
        val money = { n: Any? -> "G$" + String.format(Locale.US, "%,d", (n as Number).toLong()) }
        val sales = rows("sales").filter { it["transaction_id"] == txid }
        val sum = { k: String -> money(sales.sumOf { it.l(k)!! }) }
        val options = { s: J -> (s["option_values"] as? Map<*, *>)?.entries?.joinToString(", ", " (", ")") { "${it.key}: ${it.value}" } }
        return pdf(listOf("Vybz receipt", "Transaction $txid", "Date ${t["created_at"]}", "Customer ${u["name"]} <${u["email"]}>", "") +
            sales.map { s ->
                "${s["quantity"]} x ${s["product_name"]}${options(s) ?: ""}  ${money(s["unit_price"])} each  " +
                    "${money(s["subtotal"])}  (${s["fulfillment_method"]})"
            } +
            listOf("", "Subtotal ${sum("subtotal")}", "Tax ${sum("tax_amount")}", "Delivery ${sum("delivery_fee")}",
                "Service charge ${sum("service_charge")}", "Total ${money(t["amount"])}"))
    }

    // ── Delivery jobs ──────────────────────────────────────────────────────

    fun activeJobs(u: J) = mine("jobs", u).filter { it["status"] !in over }
        .map { it.slice("id", "transaction_id", "status", "drop_mode", "vendor_id", "rider_name", "last_customer_at") }

    fun pushLocation(id: Long, body: J, u: J): Map<String, String> {
        val job = owned("jobs", id, u)
        if (job["status"] in over) fail(409, "This delivery has ended.")
        val (lat, lng) = (body.d("lat") ?: fail(400, "lat is required.")) to (body.d("lng") ?: fail(400, "lng is required."))
        job["last_customer_at"] = now()
        rows("location_pushes") += linkedMapOf("job_id" to id, "lat" to lat, "lng" to lng, "at" to job["last_customer_at"])
        return mapOf("status" to "ok", "last_customer_at" to job.s("last_customer_at")!!)
    }

    /** Test/seed control: moves a rider job on; picked_up and delivered show on the orders. */
    fun setJobStatus(id: Long, status: String) {
        val job = find("jobs", id) ?: error("no delivery job $id")
        job["status"] = status
        val ds = mapOf("picked_up" to "out_for_delivery", "delivered" to "delivered")[status] ?: return
        rows("sales").filter { it["transaction_id"] == job["transaction_id"] && it["vendor_id"] == job["vendor_id"] }
            .forEach { it["delivery_status"] = ds }
    }

    // ── Push tokens, analytics ─────────────────────────────────────────────

    fun registerPush(body: J, u: J): Map<String, String> {
        val token = body.s("token")?.trim().orEmpty().ifEmpty { fail(422, "token is required.") }
        rows("push_tokens").removeAll { it["token"] == token }
        add("push_tokens", u, mapOf("token" to token))
        return mapOf("status" to "registered")
    }

    fun clearPush(body: J, u: J): Map<String, String> {
        rows("push_tokens").removeAll { it["token"] == body.s("token") && it.l("user_id") == u.l("id") }
        return mapOf("status" to "cleared")
    }

    fun track(kind: String, body: J, u: J?): Map<String, String> {
        val need = if (kind == "event") "event_type" else if (kind == "attach") "session_id" else "product_id"
        if (body[need] == null) fail(400, "$need is required.")
        rows("analytics") += (body + mapOf("kind" to kind, "user_id" to u?.l("id"), "at" to now())).toMutableMap()
        return mapOf("status" to "ok")
    }
}

/** A minimal one-page PDF (Helvetica, one text line per entry; non-ASCII shown as '?'). */
fun pdf(lines: List<String>): ByteArray {
    val esc = { s: String ->
        s.map { if (it.code in 32..126) it else '?' }.joinToString("").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    }
    val content = "BT /F1 11 Tf 15 TL 50 790 Td " + lines.joinToString(" ") { "(${esc(it)}) Tj T*" } + " ET"
    val objs = listOf("<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 5 0 R >> >> /Contents 4 0 R >>",
        "<< /Length ${content.length} >>\nstream\n$content\nendstream",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
    val sb = StringBuilder("%PDF-1.4\n")
    val offsets = objs.mapIndexed { i, o -> sb.length.also { sb.append("${i + 1} 0 obj\n$o\nendobj\n") } }
    val xref = sb.length
    sb.append("xref\n0 ${objs.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { sb.append(String.format("%010d 00000 n \n", it)) }
    sb.append("trailer\n<< /Size ${objs.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return sb.toString().toByteArray(Charsets.ISO_8859_1)
}
