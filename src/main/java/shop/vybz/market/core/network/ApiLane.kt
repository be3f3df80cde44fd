/*
 * A lane from the API with id, name and vendor count, each defaulted.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiLane(
    val id: String = "",
    val name: String = "",
    val vendor_count: Int = 0,
)
