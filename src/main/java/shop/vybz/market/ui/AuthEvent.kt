package shop.vybz.market.ui

import shop.vybz.market.core.auth.Gate

/** One-shot events surfaced by the auth flow. */
sealed interface AuthEvent {
    /** A fresh session is live. */
    data object SignedIn : AuthEvent
    /** Consent is needed. */
    data object ConsentNeeded : AuthEvent
    /** A confirmation was sent to [email]. */
    data class ConfirmationSent(val email: String) : AuthEvent
    /** The session expired. */
    data object SessionExpired : AuthEvent
    /** A server-side block, described by [gate]. */
    data class Blocked(val gate: Gate) : AuthEvent
    /** The recover request was sent. */
    data object RecoverSent : AuthEvent
}
