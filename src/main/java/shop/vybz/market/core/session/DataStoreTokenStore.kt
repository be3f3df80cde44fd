/*
 * Persists Supabase access and refresh tokens plus an optional expiry in a Preferences DataStore
 * behind TokenStore. save writes them in one edit transaction, load reads the current snapshot
 * once to rebuild StoredTokens, and clear empties the store.
 */
package shop.vybz.market.core.session

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.first
import shop.vybz.market.core.network.SupabaseTokenResponse

class DataStoreTokenStore(private val context: Context) : TokenStore {
    override suspend fun save(tokens: SupabaseTokenResponse) {
        context.sessionDataStore.edit { prefs ->
            prefs[KEY_ACCESS] = tokens.access_token
            prefs[KEY_REFRESH] = tokens.refresh_token
            // A null expires_at writes nothing, so any expiry saved earlier stays in place.
            tokens.expires_at?.let { prefs[KEY_EXPIRES_AT] = it }
        }
    }

    override suspend fun load(): StoredTokens? {
        val prefs = context.sessionDataStore.data.first()
        val access = prefs[KEY_ACCESS]
        val refresh = prefs[KEY_REFRESH]
        // Both tokens must be present, but a missing expiry still yields tokens with a null
        // expiresAt.
        if (access == null || refresh == null) return null
        return StoredTokens(access, refresh, prefs[KEY_EXPIRES_AT])
    }

    override suspend fun clear() {
        context.sessionDataStore.edit { it.clear() }
    }

    private companion object {
        val KEY_ACCESS = stringPreferencesKey("supabase_access_token")
        val KEY_REFRESH = stringPreferencesKey("supabase_refresh_token")
        val KEY_EXPIRES_AT = longPreferencesKey("supabase_expires_at")
    }
}
