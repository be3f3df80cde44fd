package shop.vybz.market.core.auth

/**
 * The outcome of signing up.
 *
 * [Completed] — the user is signed in immediately, so carry the gate to enter straight away.
 * [NeedsConfirmation] — the account is pending confirmation.
 */
sealed interface SignUpResult {
    data class Completed(val gate: Gate) : SignUpResult
    /**
     * Unlike Completed, this carries no Gate, so no landing step is decided here.
     */
    data object NeedsConfirmation : SignUpResult
}
