package shop.vybz.market.core.session

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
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

// Top-level delegate so a single DataStore instance backs the "customer_session" file.
internal val Context.sessionDataStore: DataStore<Preferences> by preferencesDataStore(name = "customer_session")
