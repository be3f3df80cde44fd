package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** Answer to a push-token call. */
@JsonClass(generateAdapter = true)
data class PushTokenResponse(
    val status: String? = null,
)
