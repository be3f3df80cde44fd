package shop.vybz.market.core.analytics

import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import shop.vybz.market.core.network.CustomerApi

// Fire-and-forget analytics. Every event carries event_type / page_url /
// session_id.
//
// `vendorId == null` means "no merchant attribution": the event is sent
// without a vendor_id.

class AnalyticsTracker(private val apiProvider: () -> CustomerApi?) {
    /**
     * Fixed for this tracker's lifetime, so every event it sends shares one session, shaped like
     * "sess_<millis>_<first 8 hex chars of a UUID>".
     */
    private val sessionId: String = "sess_${System.currentTimeMillis()}_${UUID.randomUUID().toString().take(8)}"
    /**
     * SupervisorJob keeps one failed send from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun event(
        eventType: String,
        vendorId: Long? = null,
        metadata: Map<String, Any> = emptyMap(),
    ) {
        post { api ->
            val payload = buildMap<String, Any> {
                put("event_type", eventType)
                put("session_id", sessionId)
                put("page_url", "app://mobile")
                if (vendorId != null) put("vendor_id", vendorId)
                // An empty map leaves out the metadata key entirely.
                if (metadata.isNotEmpty()) put("metadata", metadata)
            }
            api.trackEvent(payload)
        }
    }

    fun view(productId: Long) {
        post { api ->
            val body = mapOf("product_id" to productId, "session_id" to sessionId)
            api.trackView(body)
        }
    }

    fun click(productId: Long, source: String) {
        post { api ->
            val body = mapOf("product_id" to productId, "session_id" to sessionId, "source" to source)
            api.trackClick(body)
        }
    }

    // Sends the current session id to the backend so it can be linked to the
    // signed-in shopper.
    fun attachSession() {
        post { api -> api.attachSession(mapOf("session_id" to sessionId)) }
    }

    // Failures to obtain the API or to send are swallowed.
    private fun post(block: suspend (CustomerApi) -> Unit) {
        // The provider runs on the caller's thread before anything is launched, so a throwing
        // provider drops the event without starting a coroutine.
        val api = try { apiProvider() } catch (_: Exception) { null } ?: return
        scope.launch {
            try { block(api) } catch (_: Exception) { }
        }
    }
}
