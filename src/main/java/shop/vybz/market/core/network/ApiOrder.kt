/*
 * Holds one order as Moshi decodes it, with snake_case properties that match the JSON keys. Every
 * property has a default, so a payload with missing keys still constructs. Money fields are Long
 * and default to 0, delivery_status defaults to "pending", and quantity defaults to 1.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/**
 * Moshi codegen builds this class's adapter, which uses the declared defaults for absent keys.
 */
@JsonClass(generateAdapter = true)
data class ApiOrder(
    val id: Long = 0,
    val transaction_id: String? = null,
    val product_id: Long? = null,
    val vendor_id: Long? = null,
    val delivery_status: String = "pending",
    val tracking_number: String? = null,
    val amount: Long = 0,
    val quantity: Int = 1,
    val product_name: String? = null,
    val fulfillment_method: String? = null,
    val variant_id: Long? = null,
    val option_values: Map<String, String>? = null,
    val unit_price: Long = 0,
    val subtotal: Long = 0,
    val tax_amount: Long = 0,
    val delivery_fee: Long = 0,
    val total: Long = 0,
    val status: String? = null,
    val created_at: String? = null,
    val cancellation_request: ApiCancellationRequest? = null,
    val shipping: ApiOrderShipping? = null,
    val zero_rated: Boolean = false,
    val service_charge: Long = 0
)
