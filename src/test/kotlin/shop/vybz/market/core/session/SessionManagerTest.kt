/*
 * Checks how SessionManager refreshes tokens, using two small in-memory classes. FakeStore records
 * what is saved or cleared and loads nothing. FakeAuth logs each refresh token it gets and, after
 * 100 ms, answers a2/r2 or throws. signedIn builds a manager that has adopted a1/r1 with
 * expires_at 99. Each test then calls refreshTokens with or without the stale access token, and
 * the delay lets two callers overlap.
 */
package shop.vybz.market.core.session

import java.io.IOException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import shop.vybz.market.core.network.SupabaseAuthApi
import shop.vybz.market.core.network.SupabaseIdTokenRequest
import shop.vybz.market.core.network.SupabaseLoginRequest
import shop.vybz.market.core.network.SupabaseRecoverRequest
import shop.vybz.market.core.network.SupabaseRefreshRequest
import shop.vybz.market.core.network.SupabaseResendRequest
import shop.vybz.market.core.network.SupabaseSignUpRequest
import shop.vybz.market.core.network.SupabaseTokenResponse

class SessionManagerTest {
    private class FakeStore : TokenStore {
        /**
         * Null until save runs; tests read access_token from it to see what was stored.
         */
        var saved: SupabaseTokenResponse? = null
        var cleared = false
        override suspend fun load(): StoredTokens? = null
        override suspend fun save(tokens: SupabaseTokenResponse) { saved = tokens }
        override suspend fun clear() { cleared = true }
    }

    /** Rotates r1 to the pair a2/r2 after a short wait, or throws when [fail]. */
    private class FakeAuth(private val fail: Boolean = false) : SupabaseAuthApi {
        /**
         * Each refresh token passed to refresh, in call order, so a test can count how many
         * rotations reached the server.
         */
        val refreshedWith = mutableListOf<String>()
        override suspend fun refresh(body: SupabaseRefreshRequest): SupabaseTokenResponse {
            refreshedWith += body.refresh_token
            // Suspends so that a second concurrent caller arrives while the first refresh is still
            // running; under runTest this delay uses virtual time.
            delay(100)
            if (fail) throw IOException("offline")
            return SupabaseTokenResponse("a2", "r2")
        }
        override suspend fun signInWithPassword(body: SupabaseLoginRequest) = error("unused")
        override suspend fun signUp(body: SupabaseSignUpRequest) = error("unused")
        override suspend fun recover(body: SupabaseRecoverRequest) = error("unused")
        override suspend fun logout(bearerToken: String) = error("unused")
        override suspend fun signInWithIdToken(body: SupabaseIdTokenRequest) = error("unused")
        override suspend fun resendConfirmation(body: SupabaseResendRequest) = error("unused")
    }

    private val store = FakeStore()

    /**
     * The a2/r2 response passes no expires_at, yet a later assertion shows the session still holds
     * 99 after rotation.
     */
    private suspend fun signedIn(auth: FakeAuth) =
        SessionManager(store, auth).apply { adopt(SupabaseTokenResponse("a1", "r1", expires_at = 99)) }

    @Test
    fun concurrentRefreshesOfOneStaleTokenRotateOnce() = runTest {
        val auth = FakeAuth()
        val sessions = signedIn(auth)

        // Both callers name a1 as stale. Only one refresh goes out, with r1, and both get a2.
        val tokens = List(2) { async { sessions.refreshTokens("a1") } }.awaitAll()

        assertEquals(listOf("a2", "a2"), tokens)
        assertEquals(listOf("r1"), auth.refreshedWith)
        assertEquals("a2", store.saved?.access_token)
        assertEquals(Session("a2", "r2", 99), sessions.current)
    }

    @Test
    fun anAlreadyRotatedTokenIsReturnedWithoutACall() = runTest {
        val auth = FakeAuth()
        val sessions = signedIn(auth)
        sessions.adopt(SupabaseTokenResponse("a2", "r2"))

        // The current token a2 already differs from the stale a1 passed in, so a2 comes back
        // without a refresh call.
        assertEquals("a2", sessions.refreshTokens("a1"))
        assertTrue(auth.refreshedWith.isEmpty())
    }

    @Test
    fun aFailedRefreshClearsSessionAndStore() = runTest {
        val sessions = signedIn(FakeAuth(fail = true))

        // No stale token is given. The IOException turns into a null result, and the session is
        // dropped from memory and from the store.
        assertNull(sessions.refreshTokens())
        assertNull(sessions.current)
        assertTrue(store.cleared)
    }
}
