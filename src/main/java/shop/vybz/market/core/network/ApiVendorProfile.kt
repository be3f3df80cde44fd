package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * A vendor profile as sent by the API.
 *
 * `whatsapp_number` is nullable and defaults to null.
 */
@JsonClass(generateAdapter = true)
data class ApiVendorProfile(
    val id: Long = 0L,
    val business_name: String = "",
    val business_description: String? = null,
    val banner_image_url: String? = null,
    val opening_hours: String? = null,
    val avenue: String? = null,
    val lane: String? = null,
    val vendor_type: String = "shop",
    val whatsapp_number_public: Boolean = false,
    val whatsapp_number: String? = null,
    val offers_pickup: Boolean = false,
    val offers_delivery: Boolean = false,
    val delivery_fee: Long = 0L,
    val total_views: Long = 0L,
    val total_purchases: Long = 0L,
    val tour_url: String? = null,
    val bio_text: String? = null,
)
