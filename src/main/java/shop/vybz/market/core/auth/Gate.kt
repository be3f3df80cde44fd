package shop.vybz.market.core.auth

/** Where a just-signed-in customer should land. Pure data — see [gateFor]. */
sealed interface Gate {
    /** Active and consented — let them in. */
    data object Enter : Gate
    /** Active but hasn't accepted the Terms. */
    data object ConsentRequired : Gate
    /** No profile, or a status that is neither `active` nor `suspended`. */
    data object AccountInactive : Gate
    /** The profile's status is `suspended`. */
    data object AccountSuspended : Gate
    /** Signed in, but the profile's role is NOT `customer`. */
    data object NotACustomer : Gate
}
