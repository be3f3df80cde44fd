/*
 * Holds one product variant as decoded from the API; each property has a default that is used when
 * its JSON key is missing.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiVariant(
    val id: Long = 0,
    val sku: String? = null,
    val option_values: Map<String, String> = emptyMap(),
    val option_key: String = "",
    val price: Long? = null,
    val stock_count: Int = 0,
)
