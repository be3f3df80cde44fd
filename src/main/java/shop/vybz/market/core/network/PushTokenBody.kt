package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

/** The device's push token, registered or cleared. */
@JsonClass(generateAdapter = true)
data class PushTokenBody(
    val token: String,
)
