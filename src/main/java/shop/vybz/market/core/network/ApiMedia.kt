/*
 * Describes one media item: id, URL, type and position, each with a default.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ApiMedia(
    val id: Long = 0,
    val url: String = "",
    val media_type: String = "image",
    val position: Int = 0,
)
