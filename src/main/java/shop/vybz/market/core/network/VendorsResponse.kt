/*
 * Wraps the vendor list; a missing vendors field defaults to empty.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
public data class VendorsResponse(
  public val vendors: List<ApiVendorSummary> = emptyList(),
)
