package shop.vybz.market.core.network

import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * Supabase GoTrue Auth REST API.
 */
interface SupabaseAuthApi {

    /** POST /auth/v1/token?grant_type=password — Sign in with email + password */
    @POST("auth/v1/token?grant_type=password")
    suspend fun signInWithPassword(
        @Body body: SupabaseLoginRequest,
    ): SupabaseTokenResponse

    /** POST /auth/v1/signup — Register a new user */
    @POST("auth/v1/signup")
    suspend fun signUp(
        @Body body: SupabaseSignUpRequest,
    ): SupabaseSignUpResponse

    /** POST /auth/v1/token?grant_type=refresh_token — Refresh access token */
    @POST("auth/v1/token?grant_type=refresh_token")
    suspend fun refresh(
        @Body body: SupabaseRefreshRequest,
    ): SupabaseTokenResponse

    /** POST /auth/v1/recover — Send password reset email */
    @POST("auth/v1/recover")
    suspend fun recover(
        @Body body: SupabaseRecoverRequest,
    ): ResponseBody

    /** POST /auth/v1/logout — Invalidate current session */
    @POST("auth/v1/logout")
    suspend fun logout(
        @Header("Authorization") bearerToken: String,
    )

    /** POST /auth/v1/token?grant_type=id_token — Exchange an ID token for a Supabase session */
    @POST("auth/v1/token?grant_type=id_token")
    suspend fun signInWithIdToken(
        @Body body: SupabaseIdTokenRequest,
    ): SupabaseTokenResponse

    /** POST /auth/v1/resend — Resend confirmation email */
    @POST("auth/v1/resend")
    suspend fun resendConfirmation(
        @Body body: SupabaseResendRequest,
    ): ResponseBody
}
