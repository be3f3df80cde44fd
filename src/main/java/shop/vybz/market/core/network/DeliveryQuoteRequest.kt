package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** A delivery-quote request body (the basket's vendors + item count + coordinates). */
@JsonClass(generateAdapter = true)
data class DeliveryQuoteRequest(
    val vendor_ids: List<Long>,
    val item_count: Int,
    val lat: Double,
    val lng: Double,
)
