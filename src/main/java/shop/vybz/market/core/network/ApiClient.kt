package shop.vybz.market.core.network

import android.content.Context
import com.squareup.moshi.Moshi
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory
import shop.vybz.market.BuildConfig
import shop.vybz.market.core.session.DataStoreTokenStore
import shop.vybz.market.core.session.SessionManager

/**
 * The marketplace API and Supabase Auth clients, sharing one Moshi and one [SessionManager].
 * Marketplace calls carry the session's bearer token; a 401 is retried once after a refresh.
 */
class ApiClient private constructor(context: Context, apiBaseUrl: String, authBaseUrl: String) {
    val moshi: Moshi = Moshi.Builder().build()

    val supabaseAuth: SupabaseAuthApi = Retrofit.Builder()
        .baseUrl(authBaseUrl)
        .client(
            OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder().header("apikey", BuildConfig.SUPABASE_ANON_KEY).build())
            }.build(),
        )
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(SupabaseAuthApi::class.java)

    val sessions = SessionManager(DataStoreTokenStore(context), supabaseAuth)

    /** Rotates the rejected token once; a failed refresh gives up and leaves the 401. */
    private val refreshOn401 = Authenticator { _, response ->
        val stale = response.request.header("Authorization")?.removePrefix("Bearer ")
        if (response.priorResponse != null || stale == null) return@Authenticator null
        val fresh = runBlocking { sessions.refreshTokens(stale) } ?: return@Authenticator null
        response.request.newBuilder().header("Authorization", "Bearer $fresh").build()
    }

    val api: CustomerApi = Retrofit.Builder()
        .baseUrl(apiBaseUrl)
        .client(
            OkHttpClient.Builder().addInterceptor { chain ->
                val token = sessions.accessToken
                val request = chain.request()
                chain.proceed(if (token == null) request else request.newBuilder().header("Authorization", "Bearer $token").build())
            }.authenticator(refreshOn401).build(),
        )
        .addConverterFactory(MoshiConverterFactory.create(moshi))
        .build()
        .create(CustomerApi::class.java)

    companion object {
        /**
         * System property that points both servers at another base URL (the stand-in backend on this
         * machine for runs and tests); BuildConfig's URLs otherwise.
         */
        const val BACKEND_URL_PROPERTY = "vybz.backend.url"

        fun fromContext(context: Context): ApiClient {
            val override = System.getProperty(BACKEND_URL_PROPERTY)
            return ApiClient(
                context,
                override ?: BuildConfig.API_BASE_URL,
                override ?: BuildConfig.SUPABASE_URL,
            )
        }
    }
}
