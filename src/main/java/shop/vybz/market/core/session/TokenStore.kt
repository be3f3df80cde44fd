package shop.vybz.market.core.session

import shop.vybz.market.core.network.SupabaseTokenResponse

/**
 * Persistence for the session tokens.
 */
interface TokenStore {
    /** The persisted tokens, or null if there's no saved session. */
    suspend fun load(): StoredTokens?

    /** Persist a fresh token pair (called after adopting tokens and after every refresh). */
    suspend fun save(tokens: SupabaseTokenResponse)

    /** Wipe the persisted session. */
    suspend fun clear()
}
