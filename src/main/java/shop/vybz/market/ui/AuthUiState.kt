package shop.vybz.market.ui

/** UI state of the auth flow. */
data class AuthUiState(
    /** Whether bootstrapping has finished. */
    val booted: Boolean = false,
    /** Whether a request is in flight. */
    val busy: Boolean = false,
    /** One-line human error message, if any. */
    val error: String? = null,
    /** Informational message, if any. */
    val message: String? = null,
    /** The latched navigation event, if any. */
    val event: AuthEvent? = null,
    /** The email a confirmation was sent to, if any. */
    val pendingEmail: String? = null,
)
