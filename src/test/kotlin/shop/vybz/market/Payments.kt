package shop.vybz.market

import shop.vybz.stubs.J
import shop.vybz.stubs.Store
import shop.vybz.stubs.StubBackend
import shop.vybz.stubs.b
import shop.vybz.stubs.l
import shop.vybz.stubs.list
import shop.vybz.stubs.s

/**
 * The payment gateway's side that only tests may play: the stand-in itself answers unpaid, so a transaction
 * is settled here, as completed (which makes its orders), failed (with the gateway's [message]), cancelled or
 * expired.
 */
fun StubBackend.markTransaction(txid: String, status: String, message: String? = null) = synchronized(this) {
    st.settle(txid, status, message)
}

/**
 * Resets the stub to its seed and replays the seed's order history through checkout, each payment settled as
 * it went and its delivery moved on; nothing else reaches the stub in between.
 */
fun StubBackend.resetWithSeedOrders() = synchronized(this) {
    reset()
    st.rows("orders").forEach { o ->
        val tx = st.checkout(st.user(o.s("user")!!)!!, o["body"] as J)["transaction_id"] as String
        st.rows("transactions").first { it["transaction_id"] == tx }["created_at"] = o["created_at"]
        if (o["status"] != null) st.settle(tx, o.s("status")!!, null)
        st.rows("jobs").filter { it["transaction_id"] == tx }.forEach { job ->
            o.s("job_status")?.let { st.setJobStatus(job.l("id")!!, it) }
            job["rider_name"] = o["rider_name"]
        }
        o.s("delivery_status")?.let { ds ->
            st.rows("sales").filter { it["transaction_id"] == tx }.forEach { it["delivery_status"] = ds }
        }
    }
    st.rows("orders").clear()
}

private fun Store.settle(txid: String, status: String, message: String?) {
    val t = tx(txid) ?: error("no transaction $txid")
    require(status in listOf("completed", "failed", "cancelled", "expired")) { "unknown status $status" }
    check(t["status"] == "pending") { "$txid is already ${t["status"]}" }
    t["status"] = status
    t["mmg_result_message"] = message
    if (status != "completed") return
    t.list("lines").forEach { line ->
        val p = find("products", line.l("product_id"))!!
        val stocked = p.list("variants").firstOrNull { it.l("id") == line.l("variant_id") } ?: p
        stocked["stock_count"] = stocked.l("stock_count")!! - line.l("quantity")!!
        rows("sales") += (line - "platform" + mapOf("id" to newId(), "user_id" to t["user_id"], "transaction_id" to txid,
            "amount" to line["total"], "delivery_status" to "pending", "status" to "paid", "created_at" to t["created_at"],
            "shipping" to t["shipping"])).toMutableMap()
    }
    t.list("lines").filter { it.b("platform") }.mapNotNull { it.l("vendor_id") }.distinct().forEach { vid ->
        rows("jobs") += linkedMapOf("id" to newId(), "user_id" to t["user_id"], "transaction_id" to txid, "status" to "dispatched",
            "drop_mode" to if (t.b("share_live_location")) "live" else "pin", "vendor_id" to vid)
    }
}
