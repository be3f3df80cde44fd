/*
 * Carries three string lists read from JSON; any key missing from the payload leaves an empty
 * list.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class FacetsResponse(
    val age_groups: List<String> = emptyList(),
    val genders: List<String> = emptyList(),
    val season_events: List<String> = emptyList(),
)
