/*
 * Models a delivery job read from JSON; id, transaction_id, status and drop_mode are non-null with
 * defaults, the rest nullable.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ActiveDeliveryJob(
    val id: Long = 0L,
    val transaction_id: String = "",
    val status: String = "dispatched",
    val drop_mode: String = "pin",
    val vendor_id: Long? = null,
    val rider_name: String? = null,
    val last_customer_at: String? = null,
)
