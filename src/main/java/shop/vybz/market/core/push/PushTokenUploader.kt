/*
 * Registers this device's push token with the backend and later asks the backend to forget it.
 * upload(context) picks a token and hands it to upload(token, api), which reports success as a
 * Boolean. clear deletes the local token only after the backend has accepted the removal, and it
 * gives up after a fixed time limit.
 */
package shop.vybz.market.core.push

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull
import shop.vybz.market.core.CustomerGraph
import shop.vybz.market.core.network.CustomerApi
import shop.vybz.market.core.network.PushTokenBody

/** Uploads the push token to the backend; no-op when Firebase push is unavailable. */
object PushTokenUploader {
    suspend fun upload(context: Context): Boolean {
        if (!FirebasePush.isAvailable()) return false
        // A token already saved in PushTokenStore wins, and FirebasePush.currentToken() is asked
        // only when none is stored.
        val token = PushTokenStore.token(context) ?: FirebasePush.currentToken()
        val api = CustomerGraph.apiClient(context).api
        return upload(token, api)
    }

    /**
     * A null or blank token returns false with no network call, and any exception from the request
     * also becomes false.
     */
    suspend fun upload(token: String?, api: CustomerApi): Boolean =
        if (token.isNullOrBlank()) false
        else try {
            api.registerPushToken(PushTokenBody(token = token.trim()))
            true
        } catch (e: Exception) {
            false
        }

    suspend fun clear(context: Context) {
        val token = PushTokenStore.token(context) ?: return
        // The work stops after 3 seconds. On timeout or error the stored token stays, because
        // PushTokenStore.clear runs only after clearPushToken returns.
        withTimeoutOrNull(3_000) {
            try {
                val api = CustomerGraph.apiClient(context).api
                api.clearPushToken(PushTokenBody(token = token))
                PushTokenStore.clear(context)
            } catch (e: Exception) {
            }
        }
    }
}
