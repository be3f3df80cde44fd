/*
 * Sign-up input made of email, password and a SignUpMetaData object, all required when read.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SupabaseSignUpRequest(
    val email: String,
    val password: String,
    val data: SignUpMetaData,
)
