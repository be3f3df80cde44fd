package shop.vybz.market.core.auth

import shop.vybz.market.core.network.AcceptTermsResponse
import shop.vybz.market.core.network.Profile
import shop.vybz.market.core.network.SignUpMetaData
import shop.vybz.market.core.network.SupabaseAuthApi
import shop.vybz.market.core.network.SupabaseIdTokenRequest
import shop.vybz.market.core.network.SupabaseLoginRequest
import shop.vybz.market.core.network.SupabaseRecoverRequest
import shop.vybz.market.core.network.SupabaseResendRequest
import shop.vybz.market.core.network.SupabaseSignUpRequest
import shop.vybz.market.core.network.SupabaseTokenResponse
import shop.vybz.market.core.session.SessionManager

/** Performs Supabase Auth, profile fetching, onboarding, and session bootstrapping. */
class AuthRepository(
    private val supabaseAuth: SupabaseAuthApi,
    private val api: VybzApiLike,
    private val sessions: SessionManager,
) {
    suspend fun signInWithGoogle(idToken: String): Gate {
        // The session is adopted before the profile fetch, so it stays adopted if that fetch
        // throws.
        sessions.adopt(supabaseAuth.signInWithIdToken(SupabaseIdTokenRequest(id_token = idToken)))
        val profile = api.profile()
        sessions.setProfile(profile)
        return gateFor(profile)
    }

    /** Email + password against Supabase Auth, then the profile is fetched from the backend. */
    suspend fun login(email: String, password: String): Gate {
        sessions.adopt(supabaseAuth.signInWithPassword(SupabaseLoginRequest(email, password)))
        val profile = api.profile()
        sessions.setProfile(profile)
        return gateFor(profile)
    }

    /**
     * Self-serve signup. When Supabase returns a session it is adopted right away; without
     * tokens the caller must tell the shopper to check their inbox rather than treating it as
     * a failure.
     */
    suspend fun register(name: String, email: String, password: String): SignUpResult {
        val response = supabaseAuth.signUp(
            SupabaseSignUpRequest(
                email = email.trim(),
                password = password,
                data = SignUpMetaData(name = name.trim()),
            ),
        )
        val accessToken = response.access_token
        val refreshToken = response.refresh_token
        // A missing access or refresh token means no session is adopted and the caller is told to
        // confirm by email.
        if (accessToken == null || refreshToken == null) {
            return SignUpResult.NeedsConfirmation
        }
        sessions.adopt(
            SupabaseTokenResponse(
                access_token = accessToken,
                refresh_token = refreshToken,
                expires_in = response.expires_in,
                expires_at = response.expires_at,
            ),
        )
        val profile = api.profile()
        sessions.setProfile(profile)
        return SignUpResult.Completed(gateFor(profile))
    }

    /** Resend the signup confirmation email. */
    suspend fun resendConfirmation(email: String) {
        supabaseAuth.resendConfirmation(SupabaseResendRequest("signup", email.trim()))
    }

    /** Email the shopper a reset link. */
    suspend fun sendPasswordReset(email: String) {
        supabaseAuth.recover(SupabaseRecoverRequest(email = email.trim()))
    }

    suspend fun acceptTerms(): Profile {
        val response = api.acceptTerms()
        // The user from the accept response is used when present; otherwise the profile is fetched
        // again.
        val profile = response.user ?: api.profile()
        sessions.setProfile(profile)
        return profile
    }

    suspend fun restore(): Gate? {
        // Null means no stored session, so the caller has nothing to resume.
        val stored = sessions.restore() ?: return null
        return try {
            val profile = api.profile()
            sessions.setProfile(profile)
            gateFor(profile)
        } catch (_: Exception) {
            // If the profile fetch fails, the stored profile is used only while a session is still
            // held; otherwise null is returned as if nothing was stored.
            if (sessions.current != null) gateFor(stored.profile) else null
        }
    }

    suspend fun logout() {
        // The local session is cleared first: a call answered 401 once the server has revoked the
        // token then finds no session to refresh, instead of failing a refresh that clears the
        // session from another thread after the sign-out has ended, which reads as expiry.
        val token = sessions.accessToken
        sessions.clear()
        token?.let {
            try {
                // Server-side sign-out is best effort: failures are swallowed. It is skipped when
                // there is no access token.
                supabaseAuth.logout("Bearer $it")
            } catch (_: Exception) {
            }
        }
    }

    interface VybzApiLike {
        suspend fun profile(): Profile
        suspend fun acceptTerms(): AcceptTermsResponse
    }
}
