package shop.vybz.market.core.session

/** Tokens persisted on disk. Mirrors the shape of [SupabaseTokenResponse]. */
data class StoredTokens(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Long?,
)
