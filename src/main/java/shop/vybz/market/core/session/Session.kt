/*
 * Holds an authenticated session's tokens, optional expiry and optional profile.
 */
package shop.vybz.market.core.session

import shop.vybz.market.core.network.Profile

data class Session(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?,
    val profile: Profile? = null,
)
