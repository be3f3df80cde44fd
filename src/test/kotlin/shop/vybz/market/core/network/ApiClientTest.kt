package shop.vybz.market.core.network

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import shop.vybz.market.FreshApp
import shop.vybz.market.core.auth.AuthRepository
import shop.vybz.market.core.auth.Gate
import shop.vybz.market.core.session.DataStoreTokenStore

/** ApiClient against the stub backend: sign-in, the silent refresh on a 401 and a failed refresh. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @get:Rule val app = FreshApp()

    private val client = ApiClient.fromContext(ApplicationProvider.getApplicationContext())
    private val repo = AuthRepository(
        supabaseAuth = client.supabaseAuth,
        api = object : AuthRepository.VybzApiLike {
            override suspend fun profile() = client.api.profile()
            override suspend fun acceptTerms() = client.api.acceptTerms()
        },
        sessions = client.sessions,
    )

    private val refreshes get() = app.stub.requestLog.count { "grant_type=refresh_token" in it }

    @Test
    fun passwordSignInEndsWithAGatedSession() = runBlocking {
        assertEquals(Gate.ConsentRequired, repo.login("new@vybz.test", "password"))
        assertEquals("new@vybz.test", client.sessions.current?.profile?.email)
    }

    @Test
    fun aRejectedAccessTokenIsRefreshedOnceAndTheCallSucceeds() = runBlocking {
        repo.login("ada@vybz.test", "password")
        val stale = client.sessions.accessToken
        app.stub.expireAccessTokens()

        assertEquals("Ada Lovelace", client.api.profile().name)
        assertEquals(1, refreshes)
        assertNotEquals(stale, client.sessions.accessToken)
    }

    @Test
    fun aFailedRefreshClearsTheSession() = runBlocking {
        repo.login("ada@vybz.test", "password")
        app.stub.revokeRefreshTokens()
        app.stub.expireAccessTokens()

        assertEquals(401, runCatching { client.api.profile() }.exceptionOrNull().let { (it as HttpException).code() })
        assertEquals(1, refreshes)
        assertNull(client.sessions.current)
        assertNull(DataStoreTokenStore(ApplicationProvider.getApplicationContext()).load())
    }
}
