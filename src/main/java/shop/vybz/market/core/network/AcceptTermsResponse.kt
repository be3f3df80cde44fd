/*
 * Models a JSON reply holding an optional message and optional Profile.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AcceptTermsResponse(
    val message: String? = null,
    val user: Profile? = null
)
