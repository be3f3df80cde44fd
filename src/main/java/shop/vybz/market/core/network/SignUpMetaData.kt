/*
 * Sign-up metadata holding a name and a role that defaults to customer.
 */
package shop.vybz.market.core.network

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class SignUpMetaData(val name: String, val role: String = "customer")
