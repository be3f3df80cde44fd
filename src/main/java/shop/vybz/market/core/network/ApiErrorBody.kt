/*
 * Holds the JSON error body an API call returns; every field is optional and defaults to null.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiErrorBody(
    val error: String? = null,
    val error_description: String? = null,
    val code: String? = null,
    val retry_in: Long? = null,
    val message: String? = null,
)
