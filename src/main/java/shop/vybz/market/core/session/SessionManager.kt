package shop.vybz.market.core.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import shop.vybz.market.core.network.Profile
import shop.vybz.market.core.network.SupabaseAuthApi
import shop.vybz.market.core.network.SupabaseRefreshRequest
import shop.vybz.market.core.network.SupabaseTokenResponse

/**
 * Owns the customer session: what tokens we hold, the in-memory [session] flow,
 * persistence ([TokenStore]), cold-start [restore], silent refresh, and [clear].
 */
class SessionManager(
    private val store: TokenStore,
    private val supabaseAuth: SupabaseAuthApi,
) {
    private val _session = MutableStateFlow<Session?>(null)
    val session: StateFlow<Session?> = _session

    /** Prevents overlapping refreshes racing two refresh-token rotations. */
    private val refreshMutex = Mutex()

    val accessToken: String? get() = _session.value?.accessToken

    /** Snapshot of the current session (access token + whatever profile we've learned about). */
    val current: Session? get() = _session.value

    /** Persists freshly issued tokens and publishes the new session. */
    suspend fun adopt(tokens: SupabaseTokenResponse) {
        store.save(tokens)
        _session.value = Session(tokens.access_token, tokens.refresh_token, tokens.expires_at)
    }

    /** Attaches the customer profile to the current session, if there is one. */
    suspend fun setProfile(profile: Profile) {
        // Without a session the profile is discarded.
        _session.value = _session.value?.copy(profile = profile)
    }

    /** Cold start: rehydrate the session from disk. Returns null if there's nothing saved. */
    suspend fun restore(): Session? {
        val stored = store.load() ?: return null
        val s = Session(stored.accessToken, stored.refreshToken, stored.expiresAt)
        _session.value = s
        return s
    }

    /**
     * Rotate the session using the stored refresh token and persist the new pair. If another caller
     * already refreshed while we waited on the mutex, return *their* token instead. If the refresh
     * call fails, the session is cleared and null is returned.
     *
     * @param staleToken the access token that was rejected; defaults to the current access token.
     */
    suspend fun refreshTokens(staleToken: String? = null): String? {
        // The rejected token is captured before locking so the check inside the lock can detect a
        // rotation made meanwhile. With no token at all, nothing is refreshed.
        val rejected = staleToken ?: accessToken ?: return null
        return refreshMutex.withLock {
            val current = _session.value ?: return@withLock null
            // A different token means another caller rotated the pair while this one waited on the
            // mutex, so the newer token is returned rather than spending the already-rotated
            // refresh token.
            if (current.accessToken != rejected) return@withLock current.accessToken // already refreshed
            val fresh = try {
                supabaseAuth.refresh(SupabaseRefreshRequest(current.refreshToken))
            } catch (e: Exception) {
                // Any refresh failure drops the session both on disk and in memory.
                clear()
                return@withLock null
            }
            // Saving first means a throwing save leaves the published session unchanged.
            store.save(fresh)
            _session.value = current.copy(
                accessToken = fresh.access_token,
                refreshToken = fresh.refresh_token,
                expiresAt = fresh.expires_at ?: current.expiresAt,
            )
            fresh.access_token
        }
    }

    suspend fun clear() {
        store.clear()
        _session.value = null
    }
}
